package com.dorlelia.gustavilimabz;

/**
 * Told of a file's tags; null when it has none.
 */
public interface TrackInfoListener {
    /**
     * Even a non-null argument may have any single field null.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
