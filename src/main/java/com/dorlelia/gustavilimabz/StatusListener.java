package com.dorlelia.gustavilimabz;

/**
 * Told when the status of a cached item changes.
 */
public interface StatusListener {
    /**
     * Called with the key of the cached item and its new status.
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
