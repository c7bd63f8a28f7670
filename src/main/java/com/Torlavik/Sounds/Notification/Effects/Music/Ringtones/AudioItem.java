/*
 * One track, carrying its tags, its URI and a source type that tells how it is played: from the
 * app's assets or from a URL. equals compares all seven fields exactly, whereas isSameTrack
 * compares only normalised URIs, ignoring case. The playback service uses isSameTrack to decide
 * whether a request means the track it already holds. The parcel form writes the fields in a fixed
 * order that CREATOR reads back in the same order.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and saved instance state, hence Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, named by the track type strings of the resource arrays: "asset"
     * (bundled with the app), "file" (a file at a URL) and "live" (a live stream).
     */
    public enum SourceType {
        ASSET, FILE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Case is ignored, and any other value, null included, gives ASSET. For example, "LIVE"
         * gives LIVE and "url" gives ASSET.
         */
        static SourceType fromType(String type) {
            if ("live".equalsIgnoreCase(type)) {
                return LIVE;
            }
            return "file".equalsIgnoreCase(type) ? FILE : ASSET;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    /**
     * Defaults to ASSET, so a placeholder or a freshly built item is read from the assets.
     */
    public SourceType sourceType = SourceType.ASSET;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.sourceType = SourceType.fromType(type);
    }

    public boolean isAsset() {
        return sourceType == SourceType.ASSET;
    }

    /**
     * Played from a URL rather than from a bundled asset.
     */
    public boolean isStream() {
        return !isAsset();
    }

    /**
     * Only FILE; live streams count as streams but are not downloadable.
     */
    public boolean isDownloadable() {
        return sourceType == SourceType.FILE;
    }

    /**
     * All text fields are null, so isSameTrack is false for a placeholder against any item,
     * another placeholder included.
     */
    static AudioItem placeholder() {
        return new AudioItem();
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Trimmed, percent-escapes decoded and trailing slashes dropped, so "http://h/a%20b/" and
     * "http://h/a b" compare equal.
     */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = Uri.decode(uri.trim());
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Equality.equal(title, other.title) && Equality.equal(artist, other.artist)
                && Equality.equal(album, other.album) && Equality.equal(year, other.year)
                && Equality.equal(uri, other.uri) && Equality.equal(description, other.description)
                && sourceType == other.sourceType;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items give equal hashes.
        return java.util.Arrays.hashCode(new Object[]{title, artist, album, year, uri, description, sourceType});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        // Written as the constant's name; valueOf reads it back, so renaming a constant breaks
        // parcels made before the rename.
        out.writeString(sourceType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            item.sourceType = SourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
