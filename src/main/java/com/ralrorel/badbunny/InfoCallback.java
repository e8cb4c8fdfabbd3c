package com.ralrorel.badbunny;

/**
 * Receives, on the main thread, the tags TrackFetcher read for a track.
 */
interface InfoCallback {
    void onInfo(TrackInfo trackInfo);
}
