package com.ralrorel.badbunny;

/**
 * What TrackFetcher resolved for an item: the cached file's path, or else the item's own path.
 */
final class TrackResult {
    final String uri;

    TrackResult(final String uri) {
        this.uri = uri;
    }
}
