package com.dorlelia.gustavilimabz;

/**
 * A live stream's SHOUTcast status: whether it is on air, its listeners, bitrate and song title.
 */
public class LoadResult {

    private static final LoadResult EMPTY = new LoadResult();

    public int onlineFlag;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Defaults to "", so getStreamTitle of a new result is never null.
     */
    String streamTitle = "";

    /** The one result that stands for no status; screens compare it by reference. */
    public static LoadResult empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
