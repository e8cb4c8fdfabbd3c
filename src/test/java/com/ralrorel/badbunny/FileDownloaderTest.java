/*
 * Tests the FileDownloader service against a local HTTP server, checking the file it writes and
 * the ordered local broadcasts it sends. Each test builds request intents with the same extras and
 * runs the service under Robolectric. It then idles the main looper so queued broadcasts reach the
 * receiver that setUp registers, which appends them to `sent`. The two latches link the server's
 * handler thread to the test: `requested` signals that a /slow request has arrived, and `release`
 * lets that request answer. tearDown opens `release` so no handler thread is left waiting.
 */
package com.ralrorel.badbunny;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * X prefixes every extra key and B every broadcast action; actions() strips B so assertions
     * compare bare names such as "DOWNLOADED".
     */
    static final String X = "com.ralrorel.badbunny.extra.", B = "com.ralrorel.badbunny.FileDownloader.broadcast.";
    final Context app = RuntimeEnvironment.getApplication();
    final List<Intent> sent = new ArrayList<>();
    /**
     * Each starts at one, so a single countDown opens it; `release` is counted down both in the
     * cancel test and in tearDown, and a countDown at zero has no effect.
     */
    final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    HttpServer server;

    /** Serves "song" as audio, .html as text/html, /missing as 404; /slow waits for release. */
    static HttpServer serve(CountDownLatch requested, CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            if (p.startsWith("/slow")) {
                requested.countDown();
                // The wait is bounded at 10 seconds, after which the handler answers anyway.
                try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            }
            x.getResponseHeaders().add("Content-Type", p.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The length 4 matches the four bytes of "song", which is sent for every path, so the
            // 404 and HTML cases differ from a normal download only in status and Content-Type.
            x.sendResponseHeaders(p.startsWith("/missing") ? 404 : 200, 4);
            x.getResponseBody().write("song".getBytes());
            x.close();
        });
        // A cached pool lets a blocked /slow handler sit on its own thread without stalling other
        // requests.
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        return s;
    }

    static String url(HttpServer s, String path) {
        return "http://127.0.0.1:" + s.getAddress().getPort() + path;
    }

    @Before
    public void setUp() throws Exception {
        server = serve(requested, release);
        // Clearing the singleton makes the next getInstance bind to this test's application, so
        // receivers registered by earlier tests do not see these broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(B + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                sent.add(i);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /** A request as AudioCacheService sends it. */
    Intent request(String path, String toPath) {
        // TIMESTAMP 5 is expected back on every broadcast, and listing text/html as unacceptable
        // is what makes /page.html fail.
        return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url(server, path)).putExtra(X + "TO_PATH", toPath)
                .putExtra(X + "ACCEPT_HEADER", "audio/*").putExtra(X + "TIMESTAMP", 5L).putExtra(X + "OVERWRITE", false)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
    }

    void run(Intent i) {
        // onHandleIntent runs on the test thread, so the download has finished before the looper
        // is idled to deliver the queued broadcasts.
        ServiceController<FileDownloader> c = Robolectric.buildService(FileDownloader.class, i).create();
        c.get().onHandleIntent(i);
        c.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the worker thread of the destroyed downloader to end. */
    static void joinDownloader() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The join is bounded at 10 seconds per matching thread.
            if (t.getName().equals("IntentService[FileDownloader]")) t.join(10000);
        }
    }

    List<String> actions() {
        List<String> a = new ArrayList<>();
        for (Intent i : sent) a.add(i.getAction().substring(B.length()));
        return a;
    }

    @Test
    public void downloadsToFileOrIntoDirectory() throws Exception {
        File file = new File(app.getCacheDir(), "a.mp3");
        run(request("/t.mp3", file.getPath()));
        assertEquals("song", new String(Files.readAllBytes(file.toPath())));
        // A single PROGRESS broadcast is expected for the four-byte body, carrying PROGRESS_BYTES
        // 4.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        for (Intent i : sent) {
            assertEquals(url(server, "/t.mp3"), i.getStringExtra(X + "FROM_URI"));
            assertEquals(5L, i.getLongExtra(X + "TIMESTAMP", 0));
        }
        assertEquals(file.getAbsolutePath(), sent.get(2).getStringExtra(X + "TO_PATH"));
        assertEquals(4L, sent.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));

        run(request("/dir/track.mp3", app.getCacheDir().getPath()));
        // The first run left three broadcasts, so index 5 is this run's DOWNLOADED; a directory as
        // TO_PATH takes the last URL segment, so /dir/track.mp3 lands as track.mp3.
        assertEquals(new File(app.getCacheDir(), "track.mp3").getAbsolutePath(), sent.get(5).getStringExtra(X + "TO_PATH"));
        assertTrue(new File(app.getCacheDir(), "track.mp3").exists());
    }

    @Test
    public void reportsErrors() {
        File file = new File(app.getCacheDir(), "e");
        run(request("/t.mp3", null));
        run(request("/page.html", file.getPath()));
        run(request("/missing.mp3", file.getPath()));
        // The null TO_PATH request fails before DOWNLOADING, giving one broadcast, and the other
        // two give two each, so the ERRORs sit at indices 0, 2 and 4.
        assertEquals(List.of("ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertEquals(app.getString(R.string.error_invalid_parameters), sent.get(0).getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(sent.get(2).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(sent.get(4).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File file = new File(app.getCacheDir(), "c");
        Intent i = request("/slow.mp3", file.getPath());
        // startCommand hands the intent to the service's worker thread, so this download runs in
        // the background while the test thread goes on.
        ServiceController<FileDownloader> c = Robolectric.buildService(FileDownloader.class, i).create().startCommand(0, 1);
        // Waiting here ensures the cancel arrives while the download is blocked inside the server.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", i.getStringExtra(X + "FROM_URI"));
        // Android destroys the service after its stopSelf.
        c.withIntent(cancel).startCommand(0, 2).destroy();
        // Unblocks the server so the worker's request returns and the worker thread can end before
        // the join.
        release.countDown();
        joinDownloader();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("DOWNLOADING", "CANCELLED", "CANCELLED"), actions());
        assertFalse(file.exists());

        // A cancel with no extras cancels whatever runs; a cancel handled as a request reports nothing.
        Intent none = new Intent(FileDownloader.ACTION_CANCEL);
        // Together with the run below, this adds exactly one more CANCELLED, as the next assertion
        // checks.
        Robolectric.buildService(FileDownloader.class, none).create().startCommand(0, 1).destroy();
        run(none);
        joinDownloader();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("DOWNLOADING", "CANCELLED", "CANCELLED", "CANCELLED"), actions());
    }
}
