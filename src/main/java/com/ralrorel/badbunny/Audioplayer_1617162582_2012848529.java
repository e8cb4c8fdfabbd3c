/*
 * Second player screen that keeps all of its parent's behaviour and swaps in only its own title,
 * resource arrays and playlist manager through the parent's hooks. The parent names its saved
 * playlist and cache files after getClass().getSimpleName(), so this screen's files stay apart
 * from the first player's.
 */
package com.ralrorel.badbunny;

import android.content.Intent;

/**
 * The second audio player: the first one's screen over its own playlist manager and arrays.
 */
public class Audioplayer_1617162582_2012848529 extends Audioplayer_1617162652_b3a47e68ad {

    @Override
    protected int getTitleResId() {
        return R.string.Audioplayer_1617162582_2012848529_activity_title;
    }

    @Override
    protected int[] getTrackArrays() {
        // The order must stay files, titles, descriptions, track types, because the parent's
        // expandPlaylist reads indexes 0 to 3.
        return new int[]{R.array.Audioplayer_1617162582_2012848529_files,
                R.array.Audioplayer_1617162582_2012848529_titles,
                R.array.Audioplayer_1617162582_2012848529_descriptions,
                R.array.Audioplayer_1617162582_2012848529_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1617162582_2012848529_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        // The parent builds its action and broadcast names by appending "action." or "broadcast."
        // to this prefix.
        return Audioplayer_1617162582_2012848529_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(final String filename) {
        return Audioplayer_1617162582_2012848529_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1617162582_2012848529_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(final Playlist playlist) {
        // The parent calls this with an empty playlist before it asks this manager to expand.
        Audioplayer_1617162582_2012848529_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
