/*
 * Holds one track's URI, display text and Stream kind, and passes it between components as a
 * Parcelable. The predicates read only uri and stream: isActive checks for an http or https
 * scheme, the cache and asset checks test the stream kind, and assetPath joins a folder with the
 * uri. Two items are the same track when their URIs are equal and their titles are equal or both
 * null. Parceling writes seven strings in a fixed order, and CREATOR reads them back in that same
 * order.
 */
package com.dorlelia.gustavilimabz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /** Where a track's audio comes from. */
    public enum Stream {
        /** An audio file in the app's assets. */
        ASSET,
        /** A remote audio file, which can be downloaded. */
        DOWNLOAD,
        /** A live stream. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Every caller of empty() gets this one object, so a change to its public fields is seen by
     * all of them.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Stream.ASSET);

    public String uri;
    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public Stream stream;

    public AudioItem(String uri, String title, String description, Stream stream) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when the track has a web address worth sharing. */
    public boolean isActive() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isCacheable() {
        return stream == Stream.DOWNLOAD;
    }

    public boolean isLocalAsset() {
        return stream == Stream.ASSET;
    }

    /** The track's path in the app's assets: the bare file name when the folder is empty. */
    public String assetPath(String folder) {
        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    public boolean isSameTrackAs(AudioItem item) {
        // A null uri on this item never matches, even against another null uri.
        return item != null && uri != null && uri.equals(item.uri)
                && (title == null ? item.title == null : title.equals(item.title));
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Null on either side gives false: a here, b inside isSameTrackAs.
        return a != null && a.isSameTrackAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // stream must not be null, since name() is called on it; CREATOR turns the name back with
        // valueOf.
        out.writeString(stream.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Java evaluates arguments left to right, so the description is read before the stream
            // name, matching the write order.
            AudioItem item = new AudioItem(uri, title, in.readString(), Stream.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
