package com.ralrorel.badbunny;

/**
 * One track of the audio cache: the name of its file in the cache directory, whether that file
 * is complete, the player's progress and buffered values, and the download status.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean downloaded;
    public int progress;
    public int buffered;
    public Status status = Status.READY;

    /**
     * A fresh item with no file, for a key the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
