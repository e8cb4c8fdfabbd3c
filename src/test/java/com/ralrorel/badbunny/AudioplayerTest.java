/*
 * End-to-end Robolectric tests of the dashboard and player activities: opening cards, listing
 * tracks, playing and pausing, moving on, status messages, the track-info dialog, and download,
 * cached playback and delete. Each service class gets one controller, kept in services, and run()
 * delivers every started intent to it by hand. await polls while worker threads, such as
 * TrackFetcher's, post their results to the main looper. Every media source reports 1000 ms, and
 * binding AudioCacheService returns the binder of that same kept instance, so bound calls and
 * started intents reach one service.
 */
package com.ralrorel.badbunny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** One instance a service class, as Android keeps a started service. */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();

    /** Opened players, destroyed after each test, as the broadcast manager outlives it. */
    private final List<ActivityController<?>> players = new ArrayList<>();

    @After
    public void tearDown() {
        players.forEach(ActivityController::destroy);
    }

    @Before
    public void setUp() {
        // Every source lasts 1000 ms with no preparation delay, so a playing track ends after one
        // second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // onBind(null) is called on the kept instance, so the activity's bound calls and run()'s
        // intents reach the same AudioCacheService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).get().onBind(null));
    }

    /**
     * Creates a service on first use only; the map is keyed by class, so the cast returns the
     * controller built for that type.
     */
    private <T extends android.app.Service> ServiceController<T> service(final Class<T> type) {
        if (!services.containsKey(type)) {
            services.put(type, Robolectric.buildService(type).create());
        }
        return (ServiceController<T>) services.get(type);
    }

    /** Runs the main looper and every started service's intent through its service, until both are idle. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            final ServiceController<?> controller;
            try {
                controller = service((Class) Class.forName(intent.getComponent().getClassName()));
            } catch (final ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // An IntentService's intent is handled on the test thread through its protected
            // onHandleIntent; any other service gets onStartCommand with start id 1.
            if (controller.get() instanceof IntentService) {
                ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            } else if (intent.getAction() != null) { // bindService's intent is recorded too, without one
                controller.get().onStartCommand(intent, 0, 1);
            }
            // The loop asks for the next started intent again after each idle, so services started
            // while handling one are run too.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs until the condition holds, as a worker thread reports back. */
    private void await(final BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms sleep plus run(), about five seconds; the final assert then
        // fails a condition that never holds instead of hanging.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the player of the dashboard card's position, as a click on that card does. */
    private Audioplayer_1617162652_b3a47e68ad open(final int card) throws Exception {
        final Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        final RecyclerView cards = dashboard.findViewById(R.id.recycler_view);
        // The grid is measured and laid out by hand because it has no view holders, and
        // findViewHolderForAdapterPosition returns null, until a layout pass.
        cards.measure(1000, 1000);
        cards.layout(0, 0, 1000, 1000);
        cards.findViewHolderForAdapterPosition(card).itemView.performClick();
        final Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // The activity class comes from the started intent; asSubclass throws unless each card's
        // player is an Audioplayer_1617162652_b3a47e68ad.
        final ActivityController<? extends Audioplayer_1617162652_b3a47e68ad> player = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Audioplayer_1617162652_b3a47e68ad.class), intent).setup();
        // Kept for tearDown, which destroys every opened player.
        players.add(player);
        run();
        return player.get();
    }

    private static String[] rows(final Audioplayer_1617162652_b3a47e68ad player) {
        final ListView list = player.findViewById(R.id.tracks);
        final String[] rows = new String[list.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (String) list.getItemAtPosition(i);
        }
        return rows;
    }

    private static void tap(final Audioplayer_1617162652_b3a47e68ad player, final int row) {
        final ListView list = player.findViewById(R.id.tracks);
        // Clicks the row with no view and the row index as its id, as the list's item listener
        // receives it.
        list.performItemClick(null, row, row);
    }

    /** The source of the MediaPlayer, once it plays. */
    private DataSource playing() {
        // Reads the service's private player field; null when no player exists yet.
        final MediaPlayer player = ReflectionHelpers.getField(service(AudioService.class).get(), "player");
        return player != null && player.isPlaying() ? shadowOf(player).getDataSource() : null;
    }

    /** Saves the player's playlist file with the given files, as an earlier start would have. */
    private void savePlaylist(final String... files) throws Exception {
        // The same array fills every track column, so each title equals its file path.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "p");
        new Playlist.PlaylistLoader(expander.addTracks(files, files, files, files).build())
                .write(app, "Audioplayer_1617162652_b3a47e68ad.playlist");
    }

    @Test
    public void eachCardOpensItsPlayerListingItsArraysThenItsSavedPlaylist() throws Exception {
        final int[] titles = {R.array.Audioplayer_1617162652_b3a47e68ad_titles, R.array.Audioplayer_1617162582_2012848529_titles};
        for (int card = 0; card < 2; card++) {
            final String[] expected = app.getResources().getStringArray(titles[card]);
            // Each card is opened twice: the first time lists its resource arrays, the second time
            // what was saved then, and both must match the titles array.
            assertEquals(String.join(",", expected), String.join(",", rows(open(card))));
            assertEquals(String.join(",", expected), String.join(",", rows(open(card))));
        }
        // Afterwards both playlist managers report FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1617162652_b3a47e68ad_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1617162582_2012848529_PlaylistManager.readStatus(app));
    }

    @Test
    public void tapPlaysTrackPauseNextAndTrackEndMoveOn() throws Exception {
        final String[] files = app.getResources().getStringArray(R.array.Audioplayer_1617162652_b3a47e68ad_files);
        final Audioplayer_1617162652_b3a47e68ad player = open(0);
        final TextView button = player.findViewById(R.id.play_pause);
        tap(player, 0);
        // Row 0 plays files[0]; the player then shows "Track 1" and the button offers "Pause".
        await(() -> DataSource.toDataSource(files[0]).equals(playing()));
        assertEquals("Track 1", ((TextView) player.findViewById(R.id.now_playing)).getText().toString());
        assertEquals("Pause", button.getText().toString());
        button.performClick();
        run();
        // Paused, the player is no longer playing, so playing() returns null and the button reads
        // "Play".
        assertEquals(null, playing());
        assertEquals("Play", button.getText().toString());
        player.findViewById(R.id.next).performClick();
        await(() -> DataSource.toDataSource(files[1]).equals(playing()));
        // Two seconds pass the 1000 ms track, so completion moves playback on to files[2].
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> DataSource.toDataSource(files[2]).equals(playing()));
    }

    @Test
    public void trackWithoutPathOrNetworkSetsStatusLine() throws Exception {
        // An empty path makes TrackFetcher.resolve return null, giving NOTHING_TO_PLAY; the second
        // track's URL is http, so once the network is removed fetch reports NO_NETWORK before any
        // connection is tried.
        savePlaylist("", "http://127.0.0.1:1/a.mp3");
        final Audioplayer_1617162652_b3a47e68ad player = open(0);
        final TextView status = player.findViewById(R.id.status);
        tap(player, 0);
        await(() -> "Unable to play this track".equals(status.getText().toString()));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(player, 1);
        await(() -> "No network connection".equals(status.getText().toString()));
        // Neither tap started playback.
        assertEquals(null, playing());
    }

    /** The message of the latest dialog while it shows. */
    private static String dialogText() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // "" when no dialog shows or it has no message view, so await keeps polling.
        final TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : "";
    }

    @Test
    public void infoShowsTagsOrBlankTagsForAStreamOrAToastWhenUnreadable() throws Exception {
        final String[] files = app.getResources().getStringArray(R.array.Audioplayer_1617162652_b3a47e68ad_files);
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre C");
        // files[1] throws an IllegalArgumentException, which fetchInfo catches as a
        // RuntimeException and reports through its failed callback, shown as a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[1]), new IllegalArgumentException());
        final Audioplayer_1617162652_b3a47e68ad player = open(0);
        tap(player, 0);
        shadowOf(player).clickMenuItem(R.id.action_track_info);
        // A progress dialog shows while the info thread reads tags.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> dialogText().equals("Title: Track 1\nArtist: Artist A\nAlbum: Album B\nGenre: Genre C\nComment: \nPath: " + files[0]));
        tap(player, 2);
        shadowOf(player).clickMenuItem(R.id.action_track_info);
        // files[2] is an http source with no metadata added, so tag() turns each missing value
        // into "" and the lines stay blank.
        await(() -> dialogText().equals("Title: Live stream\nArtist: \nAlbum: \nGenre: \nComment: \nPath: " + files[2]));
        tap(player, 1);
        shadowOf(player).clickMenuItem(R.id.action_track_info);
        await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadCachesTrackWhichThenPlaysFromCacheUntilDeleted() throws Exception {
        // Loopback server on a free port that answers every path with the four bytes "song" as
        // audio/mpeg.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("song".getBytes());
            exchange.close();
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        savePlaylist(url);
        final Audioplayer_1617162652_b3a47e68ad player = open(0);
        tap(player, 0);
        await(() -> DataSource.toDataSource(url).equals(playing()));
        shadowOf(player).clickMenuItem(R.id.action_download);
        // The row gains " (downloaded)" once the cache holds the file.
        await(() -> rows(player)[0].equals(url + " (downloaded)"));
        // With the server stopped, the next play can only come from the cached file, which
        // TrackFetcher.resolve prefers when it exists.
        server.stop(0);
        final String file = service(AudioCacheService.class).get().getCachedFilePath(url);
        tap(player, 0);
        await(() -> DataSource.toDataSource(file).equals(playing()));
        shadowOf(player).clickMenuItem(R.id.action_delete_download);
        // Deleting restores the plain row and removes the file from disk.
        await(() -> rows(player)[0].equals(url) && !new File(file).exists());
    }
}
