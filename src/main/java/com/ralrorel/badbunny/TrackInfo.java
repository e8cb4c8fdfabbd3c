package com.ralrorel.badbunny;

/**
 * Tags read from a track; a missing tag is "".
 */
final class TrackInfo {
    final String artist;

    final String album;

    final String genre;

    TrackInfo(final String artist, final String album, final String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
