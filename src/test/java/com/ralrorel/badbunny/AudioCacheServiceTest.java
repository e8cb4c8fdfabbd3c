/*
 * Robolectric tests of AudioCacheService. Each test gets a freshly created service, a local HTTP
 * server from FileDownloaderTest, and a receiver that records every DOWNLOADED, ALREADY_IN_CACHE
 * and DELETED broadcast by name in sent. The tests call the service's methods directly. They then
 * run the services it starts through drain or by hand, then check the cache map, the files on
 * disk, the broadcast order and whether foreground has stopped. The requested and release latches
 * go to the server; the cancel test waits on the first and counts down the second.
 */
package com.ralrorel.badbunny;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the cache's actions, extras' owner and broadcasts; actions below are built
     * by appending to it.
     */
    static final String C = "com.ralrorel.badbunny.AudioCache.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> sent = new ArrayList<>();
    /**
     * tearDown counts release down before stopping the server, whether or not a test already did.
     */
    final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    HttpServer server;
    AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        // Started before the service so downloads in every test have a local server to reach.
        server = FileDownloaderTest.serve(requested, release);
        // Its singleton and the cache maps would outlive the test with their receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // File deletes run at once; their results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An IntentFilter only matches an intent whose categories it all lists, so adding
        // CATEGORY_DEFAULT lets broadcasts carrying that category through.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction(C + "broadcast." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Drops C and the ten characters of "broadcast.", so an action ending in
                // broadcast.DOWNLOADED is recorded as "DOWNLOADED".
                sent.add(i.getAction().substring(C.length() + 10));
            }
        }, filter);
        // Only created, not started: the tests call its methods directly and feed it intents
        // through onStartCommand.
        svc = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Runs the main looper's queued work, such as results that background tasks post back.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service the cache started through its onHandleIntent and ends it, as Android would, until none is left. */
    void drain() throws Exception {
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            // getDeclaredMethod finds only methods the class itself declares, so every started
            // service must declare onHandleIntent, not inherit it; setAccessible lets a protected
            // one be called.
            Method m = c.getDeclaredMethod("onHandleIntent", Intent.class);
            m.setAccessible(true);
            ServiceController<? extends Service> s = Robolectric.buildService(c, i).create();
            // The intent is handled on the test thread, so its work is done when invoke returns;
            // the idle after each round can queue further services, which the loop then takes.
            m.invoke(s.get(), i);
            s.destroy();
        }
    }

    @Test
    public void downloadsSavesReloadsAndDeletes() throws Exception {
        // Items gathered before the first selection are kept.
        svc.setItemState("early", CacheItem.Status.QUEUED);
        // The first selection loads or creates file "a"; drain runs whatever service that starts,
        // and the earlier item must still be there.
        svc.selectCacheFile("a");
        drain();
        assertTrue(svc.isCacheItemPresent("early"));
        String u = FileDownloaderTest.url(server, "/t.mp3");
        // The server answers /t.mp3 with "song"; after drain the file sits in the cache directory
        // and exactly one DOWNLOADED broadcast was sent.
        assertTrue(svc.download(u, false, false, null));
        drain();
        File file = new File(svc.getCachedFilePath(u));
        assertTrue(svc.hasCachedFile(u));
        assertEquals(svc.getCacheDirectory(), file.getParent());
        assertEquals("song", new String(Files.readAllBytes(file.toPath())));
        assertEquals(List.of("DOWNLOADED"), sent);
        assertTrue(app.getFileStreamPath("a").exists());
        assertTrue(shadowOf(svc).isForegroundStopped());

        // A second request for a cached URL starts no downloader, so only the main looper is run
        // before the ALREADY_IN_CACHE broadcast is checked.
        assertTrue(svc.download(u, false, false, null));
        idle();
        assertEquals("ALREADY_IN_CACHE", sent.get(1));
        assertTrue(shadowOf(svc).isForegroundStopped());

        // A change made while a save runs stays unsaved until the next save.
        svc.onStartCommand(new Intent(C + "action.SAVE_CACHE"), 0, 2);
        // One millisecond of looper time lets the delayed save start AudioCacheSaver, whose intent
        // is then handled by hand so "late" is set between the save and its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        svc.setItemState("late", CacheItem.Status.QUEUED);
        idle();
        // With ONLY_IF_CHANGED the second save still writes, because "late" counts as a change;
        // the file read back from disk then holds it.
        svc.onStartCommand(new Intent(C + "action.SAVE_CACHE").putExtra("com.ralrorel.badbunny.extra.ONLY_IF_CHANGED", true), 0, 3);
        drain();
        assertTrue(AudioCacheLoader.read(app, "a").contains("late"));

        // A new process: the service comes back with no maps and loads the saved file.
        AudioCacheService.putCacheMap("a", null);
        // LOAD_CACHE with the FILENAME extra rebuilds the map from file "a"; the selection
        // afterwards finds the downloaded URL again.
        svc = Robolectric.buildService(AudioCacheService.class, new Intent(C + "action.LOAD_CACHE")
                .putExtra("com.ralrorel.badbunny.extra.FILENAME", "a")).create().startCommand(0, 1).get();
        drain();
        svc.selectCacheFile("a");
        assertTrue(svc.hasCachedFile(u));

        // The active network is removed first, so the delete below succeeds with no network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(svc.deleteCachedFile(u));
        idle();
        assertFalse(file.exists());
        assertFalse(svc.hasCachedFile(u));
        assertEquals("DELETED", sent.get(2));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String u = FileDownloaderTest.url(server, "/slow.mp3");
        svc.download(u, false, false, null);
        // The downloader is built by hand instead of through drain so it can sit mid-request,
        // which the test confirms by waiting up to ten seconds on requested.
        ServiceController<FileDownloader> fd = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        svc.cancelDownloadRequest(u);
        // Android destroys the downloader after its stopSelf.
        fd.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2).destroy();
        // The outcome is checked only after release and joinDownloader: status CANCELLED, no
        // cached file, foreground stopped.
        release.countDown();
        FileDownloaderTest.joinDownloader();
        idle();
        assertEquals(CacheItem.Status.CANCELLED, svc.getCacheItem(u).status);
        assertFalse(svc.hasCachedFile(u));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void recordsADownloadOfAnotherFileThenMergesIt() throws Exception {
        svc.selectCacheFile("b");
        drain();
        String u = FileDownloaderTest.url(server, "/t.mp3");
        // The download starts while "b" is selected and finishes after "a" is selected, so it
        // lands in b's saved file, not in a's map.
        svc.download(u, false, false, null);
        svc.selectCacheFile("a");
        drain();
        assertFalse(svc.isCacheItemPresent(u));
        assertTrue(AudioCacheLoader.read(app, "b").hasFile(u));
        assertEquals(List.of("DOWNLOADED"), sent);

        // Merging brings b's entries into the selected map "a" and deletes file "b".
        svc.mergeAndDeleteFile("b");
        drain();
        assertTrue(svc.hasCachedFile(u));
        assertFalse(app.getFileStreamPath("b").exists());
    }
}
