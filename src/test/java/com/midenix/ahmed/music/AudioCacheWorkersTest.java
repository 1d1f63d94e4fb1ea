/*
 * Exercises the worker services behind AudioCacheService against an in-process HTTP server on the
 * loopback address that serves a random audio body and an HTML page. The receiver records only
 * action names, so each test checks which of DOWNLOADED, ERROR, SAVED and LOADED occurred. The
 * tests also check the files, or the service map, those workers leave. Services come from
 * service(), which keeps each controller so tearDown can destroy it. Workers are driven either
 * through the start intents the service queues or by building a worker directly with its own
 * intent.
 */
package com.midenix.ahmed.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Downloads, saves, loads and deletes through AudioCacheService: each worker it starts is taken
 * from the shadow application and run, then the main looper is idled so the broadcasts arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {

    /**
     * Prefixes of extras (X), the service's actions (A) and its broadcasts (B).
     */
    private static final String X = "com.midenix.ahmed.music.extra.";
    private static final String A = "com.midenix.ahmed.music.AudioCache.action.";
    private static final String B = "com.midenix.ahmed.music.AudioCache.broadcast.";

    /**
     * Served as /a.mp3 and filled from Random(1), so its bytes are the same on every run and can
     * be compared after download.
     */
    private final byte[] audio = new byte[20000];
    private final List<String> got = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent.getAction());
        }
    };
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only the four outcome broadcasts are recorded; CATEGORY_DEFAULT is in the filter so
        // broadcasts carrying that category still match.
        IntentFilter filter = new IntentFilter(B + "DOWNLOADED");
        filter.addAction(B + "ERROR");
        filter.addAction(B + "SAVED");
        filter.addAction(B + "LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        new Random(1).nextBytes(audio);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", "audio/mpeg", audio);
        serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Destroyed so their receivers on the shared LocalBroadcastManager do not outlive the test
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * The path answers every request with status 200, the given Content-Type and the whole body,
     * sending the body's length as the content length.
     */
    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private AudioCacheService service() {
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    /**
     * handleIntent runs the worker's onHandleIntent on the test thread, so its work is done when
     * this returns; idling then delivers the broadcasts it posted.
     */
    private void run(Class<? extends IntentService> type, Intent intent) {
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the oldest start request not yet consumed. If no service was started, the intent is
     * null and this throws.
     */
    @SuppressWarnings("unchecked")
    private void runNextStartedService() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        run((Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    private Intent download(String uri) {
        return new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", uri);
    }

    @Test
    public void downloadCachesServedFileAndAutoplays() throws Exception {
        AudioCacheService service = service();
        String uri = base + "/a.mp3";
        // An immutable broadcast with action "play" is passed as AUTOPLAY_INTENT. The test expects
        // it among the application's sent broadcasts once the download finishes.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(download(uri).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play), 0, 0);
        runNextStartedService();

        File file = new File(service.getItemPath(uri));
        // The bytes on disk must equal the served body exactly, the item must be cached with
        // status DOWNLOADED, and the service must have left the foreground.
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(got.contains(B + "DOWNLOADED"));
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "play".equals(intent.getAction())));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Downloading a cached item again with OVERWRITE replaces its file with the served bytes
        Files.write(file.toPath(), new byte[1]);
        service.onStartCommand(download(uri).putExtra(X + "OVERWRITE", true), 0, 0);
        runNextStartedService();
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }

    /**
     * The page is served with status 200, so the error comes from its text/html content, not from
     * the HTTP status. The item ends in ERROR and no file remains at its path.
     */
    @Test
    public void htmlPageEndsInErrorAndLeavesNoFile() throws Exception {
        AudioCacheService service = service();
        String uri = base + "/page";
        service.onStartCommand(download(uri), 0, 0);
        runNextStartedService();

        assertTrue(got.contains(B + "ERROR"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsIntoNewService() throws Exception {
        AudioCacheService service = service();
        service.setItemSaved("k", true);
        service.setItemStatus("k", CacheItem.Status.DOWNLOADED);
        // SAVE_CACHE under the file name c34 queues the saver, which is run next to write the
        // file.
        service.onStartCommand(new Intent(A + "SAVE_CACHE").putExtra(X + "FILENAME", "c34"), 0, 0);
        runNextStartedService();
        assertTrue(got.contains(B + "SAVED"));

        AudioCacheService.registerCache("c34", null);
        AudioCacheService loaded = service();
        // A second, new service switches to c34, which queues the loader run on the next line.
        loaded.switchToCache("c34", false);
        runNextStartedService();

        assertTrue(got.contains(B + "LOADED"));
        // The new service knows k as cached with status DOWNLOADED, and both can only have come
        // from the saved file.
        assertTrue(loaded.isItemCached("k"));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItem("k").status);
    }

    @Test
    public void missingCacheFileEndsInError() throws Exception {
        // Switching to a cache file that does not exist still queues the loader, which then
        // reports ERROR.
        service().switchToCache("missing", false);
        runNextStartedService();

        assertTrue(got.contains(B + "ERROR"));
    }

    @Test
    public void mergeAndDeleteJoinsOtherFileAndDeletesIt() throws Exception {
        // A separate map with k5 cached is written to the app file c5 in the format readFrom
        // reads.
        AudioCacheMap other = new AudioCacheMap(1024, null);
        other.setItemCached("k5", true);
        try (OutputStream out = app.openFileOutput("c5", Context.MODE_PRIVATE)) {
            other.writeTo(out);
        }
        AudioCacheService service = service();
        service.setItemSaved("k0", true);

        // The loader is run directly with MERGE_AND_DELETE. c5's entries must join the running
        // service's map, which keeps its own k0, and c5 must then disappear.
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(X + "FILENAME", "c5").putExtra(X + "MERGE_AND_DELETE", true));

        assertTrue(got.contains(B + "LOADED"));
        assertTrue(service.isItemCached("k5") && service.isItemCached("k0"));
        // FileDeleteTask deletes on a background thread and reports on the main looper
        File file = app.getFileStreamPath("c5");
        // Waits up to 100 rounds of 10 ms, about one second, idling each round so the report
        // posted to the main looper is handled.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
    }

    @Test
    public void downloadForOtherCacheFileIsRecordedInThatFile() throws Exception {
        // A running service is created first; the outcome is checked only through the broadcasts
        // and the file c6.
        service();
        File existing = new File(app.getCacheDir(), "six.mp3");
        existing.createNewFile();
        // AUDIO_CACHE_FILENAME names c6 as the cache file to record in; the service the downloader
        // starts is run next and writes the entry there.
        run(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra(X + "FROM_URI", "http://host/six.mp3")
                .putExtra(X + "TO_PATH", existing.getPath())
                .putExtra(X + "AUDIO_CACHE_FILENAME", "c6"));
        runNextStartedService();

        assertTrue(got.contains(B + "DOWNLOADED"));
        // c6 is read into a fresh map: the URI is cached under six.mp3, the file name part of
        // TO_PATH.
        AudioCacheMap map = new AudioCacheMap(1024, null);
        try (InputStream in = app.openFileInput("c6")) {
            map.readFrom(in);
        }
        assertTrue(map.isCached("http://host/six.mp3"));
        assertEquals("six.mp3", map.getItemFileName("http://host/six.mp3"));
    }
}
