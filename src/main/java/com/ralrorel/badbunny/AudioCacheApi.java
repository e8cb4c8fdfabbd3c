/*
 * Calls a bound client makes on the audio cache: item state, progress and flag setters, lookups of
 * cached files and paths, download requests, and selection or merging of cache files. The player
 * screen binds, calls selectCacheFile, then uses download, deleteCachedFile and
 * cancelDownloadRequest on a track's path.
 */
package com.ralrorel.badbunny;

import android.app.PendingIntent;

/**
 * What a bound caller can ask of the audio cache. Keys are the tracks' URIs.
 */
public interface AudioCacheApi {
    void setItemState(String key, CacheItem.Status state);

    void updateItem(String key, int buffered, CacheItem.Status state);

    void setItemProgress(String key, int progress);

    void setItemFlag(String key, boolean state);

    String getCacheDirectory();

    void cancelDownloadRequest(String from);

    boolean deleteCachedFile(String from);

    /**
     * The player screen passes false, false and null, so it asks for neither overwrite nor
     * autoplay.
     */
    boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    CacheItem getCacheItem(String key);

    boolean isCacheItemPresent(String key);

    boolean hasCachedFile(String key);

    String getCachedFilePath(String key);

    String getCacheFileName(String key);

    void mergeAndDeleteFile(String filename);

    /**
     * The player screen calls this right after binding, with its class name plus ".cache".
     */
    void selectCacheFile(String filename);
}
