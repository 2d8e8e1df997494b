/*
 * The calls a bound screen makes on the audio cache, keyed by URL: an item's status, progress and
 * flag, the index and file paths, and starting a download.
 */
package com.dorlelia.gustavilimabz;

/**
 * What a bound screen asks of the audio cache.
 */
public interface AudioCacheApi {
    void setItemFlag(String uri, boolean flag);

    void setItemProgress(String url, int progress);

    void setItemProgressAndStatus(String url, int progress, CacheItem.Status status);

    void setItemStatus(String url, CacheItem.Status newStatus);

    boolean isItemCached(String uri);

    String getIndexPath();

    String getCacheFilePath(String url);

    String getTempFilePath(String url);

    CacheItem getItem(String uri);

    boolean containsItem(String uri);

    boolean download(String fromUri);
}
