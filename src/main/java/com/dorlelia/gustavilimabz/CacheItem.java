package com.dorlelia.gustavilimabz;

/**
 * What the audio cache knows of one URL: its file, whether that file is kept (pinned), its
 * download or playback status and the resume position.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One shared instance with public fields; changing it changes every caller's empty item.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean pinned;
    public String filePath = "";
    public Status status = Status.NONE;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * The fields are primitives, an enum and a String, so this shallow copy is fully independent.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.filePath = filePath;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
