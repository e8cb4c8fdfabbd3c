package com.ralrorel.badbunny;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started service that plays one track at a time over MediaPlayer. The player screen sends
 * ACTION_PLAY with the track's position and the URI it resolved, then ACTION_PAUSE and
 * ACTION_RESUME; each change of state goes back to the screens as a BROADCAST_STATE local
 * broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.ralrorel.badbunny.AudioService.action.PLAY";

    static final String ACTION_PAUSE = "com.ralrorel.badbunny.AudioService.action.PAUSE";

    static final String ACTION_RESUME = "com.ralrorel.badbunny.AudioService.action.RESUME";

    static final String BROADCAST_STATE = "com.ralrorel.badbunny.AudioService.broadcast.STATE";

    static final String EXTRA_POSITION = "com.ralrorel.badbunny.AudioService.extra.POSITION";

    /** A URL or a local file path. */
    static final String EXTRA_URI = "com.ralrorel.badbunny.AudioService.extra.URI";

    /** One of the STATE_ constants. */
    static final String EXTRA_STATE = "com.ralrorel.badbunny.AudioService.extra.STATE";

    static final String STATE_PLAYING = "PLAYING";

    static final String STATE_PAUSED = "PAUSED";

    /** Sent when a track plays to its end. */
    static final String STATE_FINISHED = "FINISHED";

    /**
     * The playlist the playlist managers last handed over. Static, as they hand it over whether
     * or not the service runs.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;

    /** The position in the playlist of the track the player holds. */
    private int position;

    private boolean prepared;

    static void onPlaylistLoaded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_POSITION, 0), intent.getStringExtra(EXTRA_URI));
        } else if (ACTION_PAUSE.equals(action)) {
            if ((player != null) && player.isPlaying()) {
                player.pause();
                broadcastState(STATE_PAUSED);
            }
        } else if (ACTION_RESUME.equals(action)) {
            if ((player != null) && prepared && !player.isPlaying()) {
                player.start();
                broadcastState(STATE_PLAYING);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Prepares asynchronously, as a URL may take a while; onPrepared starts the track.
     */
    private void play(final int position, final String uri) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        } else {
            player.reset();
        }

        this.position = position;
        prepared = false;

        try {
            player.setDataSource(uri);
            player.prepareAsync();
        } catch (final IOException e) {
            e.printStackTrace();
            player.reset();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        broadcastState(STATE_PLAYING);
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        broadcastState(STATE_FINISHED);
    }

    private void broadcastState(final String state) {
        final Intent intent = new Intent(BROADCAST_STATE);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_STATE, state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
