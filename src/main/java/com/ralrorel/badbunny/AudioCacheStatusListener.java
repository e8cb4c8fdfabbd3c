package com.ralrorel.badbunny;

/**
 * Told when the status of a cache item changes.
 */
public interface AudioCacheStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
