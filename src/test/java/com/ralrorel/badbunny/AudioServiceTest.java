/*
 * Robolectric test of AudioService playback. A two-track playlist is handed to
 * AudioService.onPlaylistLoaded, ShadowMediaPlayer gets a duration for the second file, and each
 * state broadcast is recorded as "position state". PLAY, PAUSE and RESUME intents then go to one
 * service controller in turn, and the test checks the created player's source and state, then the
 * whole broadcast sequence.
 */
package com.ralrorel.badbunny;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void playsTheAskedTrackPausesResumesAndFinishes() {
        final Application app = RuntimeEnvironment.getApplication();
        final String[] files = {"http://localhost:8000/audio/a.mp3", "http://localhost:8000/audio/b.mp3"};
        AudioService.onPlaylistLoaded(new Playlist.PlaylistExpander("p1", "Mix")
                .addTracks(files, new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"file", "file"})
                .build());
        // MediaInfo(1000, 0) gives a 1000 ms track with no preparation delay, so it ends after one
        // second of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[1]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer the service creates; the first one is the one
        // checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        final List<String> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // -1 marks a broadcast that carries no position.
                states.add(intent.getIntExtra(AudioService.EXTRA_POSITION, -1) + " "
                        + intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, new IntentFilter(AudioService.BROADCAST_STATE));

        final ServiceController<AudioService> service = Robolectric.buildService(AudioService.class,
                new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                        .putExtra(AudioService.EXTRA_POSITION, 1).putExtra(AudioService.EXTRA_URI, files[1]))
                .create().startCommand(0, 1);
        // Runs the prepare and start work posted to the main looper, after which the player is
        // STARTED on files[1].
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(files[1]), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // withIntent reuses the same service instance, so the pause reaches the player it already
        // holds.
        service.withIntent(new Intent(AudioService.ACTION_PAUSE)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());

        service.withIntent(new Intent(AudioService.ACTION_RESUME)).startCommand(0, 3);
        // Two seconds pass the 1000 ms duration, so completion fires and the fourth broadcast is
        // "1 FINISHED".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(asList("1 PLAYING", "1 PAUSED", "1 PLAYING", "1 FINISHED"), states);
    }
}
