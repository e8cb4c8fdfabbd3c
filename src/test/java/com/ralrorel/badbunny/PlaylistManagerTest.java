/*
 * Runs one set of tests against two playlist-manager IntentService classes, chosen by name and
 * reached only through reflection in call(). Each test drives the service by handing intents
 * straight to onHandleIntent on the test thread. It then checks two records. `broadcasts` holds
 * each broadcast's action suffix plus its STATUS extra when present. `steps` holds the manager's
 * status and three flags, read by a SharedPreferences listener on every preference change. setUp
 * resets the static current playlist to the same seed so tests do not see each other's results.
 */
package com.ralrorel.badbunny;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Runs each test on both playlist managers, which share their actions, extras and statics. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both managers use this one extra prefix, while their action and broadcast names carry a
     * per-class prefix.
     */
    private static final String EXTRA = "com.ralrorel.badbunny.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> players() {
        // Each array holds one parameter, the class-name suffix, which also names the test run.
        return asList(new Object[] {"1617162652_b3a47e68ad"}, new Object[] {"1617162582_2012848529"});
    }

    private final String player;
    private final String prefix;
    private final Class<? extends IntentService> cls;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<String> steps = new ArrayList<>();
    /**
     * Produces strings such as "SAVING falsefalsetrue": the status, a space, then isExpanding,
     * isLoadingOrExpanding and isSavingOrExpanding joined with no separator.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = (p, k) -> steps.add(
            call(null, "readStatus", app) + " " + call(null, "isExpanding", app)
                    + call(null, "isLoadingOrExpanding", app) + call(null, "isSavingOrExpanding", app));

    public PlaylistManagerTest(final String player) throws Exception {
        this.player = player;
        // The prefix builds action and broadcast names, and without its trailing dot it is the
        // preferences file name used in setUp.
        prefix = "com.ralrorel.badbunny.Audioplayer_" + player + ".PlaylistManager.";
        // asSubclass throws at construction if the named class is not an IntentService.
        cls = Class.forName("com.ralrorel.badbunny.Audioplayer_" + player + "_PlaylistManager")
                .asSubclass(IntentService.class);
    }

    @Before
    public void setUp() {
        call(null, "setCurrentPlaylist", seed());
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(prefix + "broadcast.PLAYLIST_" + name);
        }
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                // Adding 10 skips "broadcast.", leaving names such as "PLAYLIST_SAVED" or "ERROR".
                broadcasts.add(intent.getAction().substring(prefix.length() + 10)
                        + (status == null ? "" : " " + status));
            }
        }, filter);
        // The listener is held in a field because SharedPreferences keeps only a weak reference to
        // registered listeners.
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener);
    }

    @Test
    public void loadsWhatSaveWrote() {
        run(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        // Clearing the playlist first means the comparison below can only pass if the load set it.
        call(null, "setCurrentPlaylist", (Object) null);
        run((Intent) call(null, "createLoadIntent", app, "list.json"));

        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        assertEquals(asList("SAVING falsefalsetrue", "SAVED falsefalsefalse",
                "LOADING falsetruefalse", "FRESH falsefalsefalse"), steps);
        assertArrayEquals(seed().files, current().files);
        assertEquals("Me", current().author);
    }

    @Test
    public void reportsMissingFilesAndStaleOnesPastMaxAge() throws Exception {
        // none.json was never saved, so this load is expected to report NOT_FOUND.
        run((Intent) call(null, "createLoadIntent", app, "none.json"));
        run(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        run(((Intent) call(null, "createLoadIntent", app, "old.json"))
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        // After 30 ms the saved file is older than the 10 ms limit of the next load, which should
        // report STALE, while the 60000 ms load before it succeeded.
        Thread.sleep(30);
        run(((Intent) call(null, "createLoadIntent", app, "old.json"))
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));

        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED STALE"), broadcasts);
    }

    @Test
    public void expandsWithThePlayersArraysAndSaves() {
        final Intent expand = new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (final String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Resources are looked up by a name built from the player suffix; getIdentifier
            // returns 0 when no such array exists.
            expand.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(
                    "Audioplayer_" + player + "_" + array.toLowerCase(), "array", app.getPackageName()));
        }
        final String[] files = app.getResources().getStringArray(expand.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        run(expand);

        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(asList("EXPANDING truetruetrue", "EXPANDED falsefalsefalse",
                "SAVING falsefalsetrue", "SAVED falsefalsefalse"), steps);
        assertEquals("p1", current().playlistId);
        // assertSame requires the expanded playlist itself, not a copy, to be published in
        // AudioService's static field.
        assertSame(current(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        // The two players are expected to differ: one keeps the seed track and appends the three
        // array entries, the other replaces the tracks and keeps the seed's author.
        if (player.endsWith("b3a47e68ad")) {
            assertArrayEquals(new String[] {"/music/a.mp3", files[0], files[1], files[2]}, current().files);
        } else {
            assertArrayEquals(files, current().files);
            assertEquals("Me", current().author);
        }
    }

    @Test
    public void cancelDuringLoadAndErrorsEndInErrorBroadcasts() {
        final Intent load = (Intent) call(null, "createLoadIntent", app, "list.json");
        // The service is created but not started. The CANCEL is delivered first, so the load
        // handled directly afterwards finds it already pending and ends in CANCELLED_LOADING.
        final ServiceController<? extends IntentService> service = Robolectric.buildService(cls, load).create();
        service.withIntent(new Intent(prefix + "action.CANCEL")).startCommand(0, 2);
        call(service.get(), "onHandleIntent", load);
        // This SAVE has no FILENAME extra, and the EXPAND below has no resource ids and follows a
        // cleared playlist; the test expects each to end in an error broadcast.
        run(new Intent(prefix + "action.SAVE"));
        call(null, "setCurrentPlaylist", (Object) null);
        run(new Intent(prefix + "action.EXPAND"));

        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING"),
                broadcasts);
    }

    private static Playlist seed() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Mix");
        expander.author = "Me";
        return expander.addTracks(new String[] {"/music/a.mp3"}, new String[] {"A"},
                new String[] {"Track A"}, new String[] {"file"}).build();
    }

    private Playlist current() {
        return (Playlist) call(null, "getCurrentPlaylist");
    }

    /** Handles the intent on this thread, as the service's worker would, then delivers broadcasts. */
    private void run(final Intent intent) {
        // create() supplies a context for the service without starting its worker, and call()
        // idles the looper afterwards.
        call(Robolectric.buildService(cls, intent).create().get(), "onHandleIntent", intent);
    }

    /** Calls the manager's method of that name; statics take a null target. */
    private Object call(final Object target, final String name, final Object... args) {
        try {
            // Takes the first declared method with that name whatever its parameters, so each name
            // must be declared once in the manager class; inherited methods are not searched.
            for (final Method method : cls.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    final Object result = method.invoke(target, args);
                    // Idling after each call delivers the broadcasts it queued before the caller
                    // asserts.
                    shadowOf(Looper.getMainLooper()).idle();
                    return result;
                }
            }
        } catch (final ReflectiveOperationException e) {
            // Reflection failures, including exceptions thrown inside the invoked method, fail the
            // test.
            throw new AssertionError(e);
        }
        // Reached when the class declares no method of that name.
        throw new AssertionError(name);
    }
}
