/*
 * Parcelable value object for one track: display fields, a URL whose meaning depends on the
 * Source, and helpers that decide identity, caching and sharing from the URL and source alone.
 */
package com.mivorio.dev842139.app993482;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /** Where the track comes from, set from the screen's track types. */
    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    /** Asset file name (under the playlist's folder), file URL or stream URL. */
    public String url;
    public String description;
    public Source source = Source.ASSET;

    public AudioItem() {
    }

    /** An item with no URL, which matches no track. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Identity is URL plus source, not title: the same URL as REMOTE and as LIVE counts as two
        // tracks, and an item with a null URL, such as one from empty(), matches nothing, not even
        // itself.
        return other != null && url != null && url.equals(other.url) && source == other.source;
    }

    public boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file that is not a live stream, so it can be downloaded to the cache. */
    public boolean isCacheable() {
        return source == Source.REMOTE && hasUrl();
    }

    /** A URL that means something outside the app. */
    public boolean isShareable() {
        // True for REMOTE and LIVE items with a non-empty URL, never for ASSET items.
        return !isAsset() && hasUrl();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in CREATOR field for field, so a new
        // field has to be added at the same place in both.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        out.writeString(description);
        // The source travels as its enum name and is rebuilt with Source.valueOf.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            item.description = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
