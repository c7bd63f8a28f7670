package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, titles the
 * action bar and hands the screen its toolbar colours once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    /**
     * swatchColor is the toolbar's colour; textColor -1 asks the screen to take it from the theme.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No toolbar image here, so the swatch is the action bar's own colour.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Called by a screen once it has filled the menu with inflater; true shows it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    static class ParentLookup {
        /**
         * True when the activity names a parent screen other than itself.
         */
        boolean isReachable(Activity activity, String unused) {
            if (activity instanceof AndromoActivity) {
                String prefix = activity.getPackageName() + ".";
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (!activity.getClass().getName().equals(prefix + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
