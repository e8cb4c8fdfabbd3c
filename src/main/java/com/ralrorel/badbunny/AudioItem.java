package com.ralrorel.badbunny;

/**
 * One track of a player's playlist, as the player hands it to TrackFetcher.
 */
final class AudioItem {
    final String title;

    /** A URL or a local file path; may be empty. */
    final String path;

    /** "file" or "stream", from the playlist's track types. */
    final String trackType;

    /** The track's position in the playlist. */
    final int position;

    AudioItem(final String title, final String path, final String trackType, final int position) {
        this.title = title;
        this.path = path;
        this.trackType = trackType;
        this.position = position;
    }

    /** A stream has no tags to read. */
    boolean isStream() {
        return "stream".equals(trackType);
    }
}
