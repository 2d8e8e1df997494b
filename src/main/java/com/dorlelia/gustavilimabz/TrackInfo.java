package com.dorlelia.gustavilimabz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * A file's artist, album and year tags, read with the framework's MediaMetadataRetriever.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    /** @return The tags of the file at uri, or null when it has none. */
    static TrackInfo fromUri(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Network addresses go through the overload that takes headers, here with none. Any other
        // string goes to the plain overload.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
        return read(retriever);
    }

    /** @return The tags of an asset file, or null when it has none. */
    static TrackInfo fromAsset(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        return read(retriever);
    }

    /**
     * Reads the three tags and releases the retriever on every path, including when extraction
     * throws.
     */
    private static TrackInfo read(MediaMetadataRetriever retriever) {
        try {
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file with none of the three tags gives null rather than an empty record. Otherwise
            // any one field may still be null.
            return info.artist == null && info.album == null && info.year == null ? null : info;
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                // Nothing more to free.
            }
        }
    }
}
