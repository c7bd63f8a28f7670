/*
 * Detaches its adapter whenever the view leaves the window, so an adapter does not keep working
 * against a list that is no longer shown.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Unsets the adapter when detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views; once reattached, the list
        // stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
