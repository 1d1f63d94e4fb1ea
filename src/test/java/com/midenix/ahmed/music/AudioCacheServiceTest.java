/*
 * Drives AudioCacheService inside Robolectric through its bound AudioCacheControl, its
 * onStartCommand actions and the local broadcasts it sends and receives. Each test gets a freshly
 * created service, whose control comes from onBind, plus a receiver that records every AudioCache
 * broadcast in arrival order. only() then idles the main looper and picks out the single broadcast
 * of one action. The tests cover status and path queries, eviction past the default capacity,
 * offline deletion and download requests, a cache load waiting on a pending save, relayed
 * downloader errors, and the AudioCacheMap rules for storing, merging and naming.
 */
package com.midenix.ahmed.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action prefix of the service's own broadcasts; the receiver listens to four actions under
     * it.
     */
    private static final String BROADCAST = "com.midenix.ahmed.music.AudioCache.broadcast.";
    /**
     * Prefix of every extra key read from the broadcasts and put into the start intents.
     */
    private static final String EXTRA = "com.midenix.ahmed.music.extra.";

    /**
     * Created again for each test, since JUnit builds a new instance per test method, so no item
     * state carries over through these fields.
     */
    private final ServiceController<AudioCacheService> controller =
            Robolectric.buildService(AudioCacheService.class).create();
    private final AudioCacheService service = controller.get();
    /**
     * The binder from onBind is cast to LocalBinder to reach the control interface; the warning is
     * suppressed because the generic cast cannot be checked.
     */
    @SuppressWarnings("unchecked")
    private final AudioCacheControl control =
            ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    /**
     * Filled by the receiver in delivery order; only() scans it after each main-looper idle.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    {
        // CATEGORY_DEFAULT is in the filter so that broadcasts carrying it still match: Android
        // requires every category of an intent to be in the filter.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : Arrays.asList("STATUS_CHANGE", "DELETED", "ERROR", "ALREADY_IN_CACHE")) {
            filter.addAction(BROADCAST + action);
        }
        // Registered in the instance initializer, before any test body runs, so no broadcast sent
        // during a test is lost.
        LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The receiver is removed and the service destroyed after each test, so neither stays
        // registered with the application-wide LocalBroadcastManager.
        LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
        controller.destroy();
    }

    /**
     * Local broadcasts are delivered through a main-looper handler, so the looper is idled first.
     * The method fails with "one ..." if the action arrived twice and with "no ..." if it never
     * arrived; otherwise it returns the one intent.
     */
    private Intent only(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                assertNull("one " + action, found);
                found = intent;
            }
        }
        if (found == null) {
            fail("no " + action);
        }
        return found;
    }

    /**
     * Gives a key a real, empty file in the cache directory and marks it saved, so deletion and
     * eviction have a file to remove. createNewFile must return true, so a file left over from
     * earlier fails here.
     */
    private File cachedFile(String key, String fileName) throws IOException {
        File file = new File(control.getCacheDirectory(), fileName);
        // The cache directory is created here on demand, since nothing before the first file
        // creates it.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.cache.setItemFileName(key, fileName);
        control.setItemSaved(key, true);
        return file;
    }

    /**
     * With no active network info the service sees no connection, which the offline tests rely on.
     */
    private void goOffline() {
        ConnectivityManager manager =
                (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void itemsAreSetAndReadThroughTheControlAndStatusChangesReported() {
        final List<String> heard = new ArrayList<>();
        control.setStatusListener(new AudioCacheControl.StatusListener() {
            @Override
            public void onStatusChanged(String filename, CacheItem.Status status) {
                heard.add(filename + " " + status);
            }
        });
        String key = "http://host/a.mp3";
        control.setItemSizeAndStatus(key, 42, CacheItem.Status.QUEUED);
        // Setting the status already held must not report again. only() below demands exactly one
        // STATUS_CHANGE, and the listener must hear exactly one call, although the saved flag and
        // file name change too.
        control.setItemStatus(key, CacheItem.Status.QUEUED);
        control.setItemSaved(key, true);
        service.cache.setItemFileName(key, "a.mp3");

        assertTrue(control.isItemPresent(key));
        assertTrue(control.isItemCached(key));
        assertEquals(42, control.getItem(key).size);
        // The cache directory is the "audio" folder under the app's cache dir, and an item's path
        // is that directory joined with its stored file name.
        assertEquals(new File(service.getCacheDir(), "audio").getPath(), control.getCacheDirectory());
        assertEquals(control.getCacheDirectory() + "/a.mp3", control.getItemPath(key));
        assertFalse(control.isItemPresent("http://host/b.mp3"));
        // An unknown key yields an empty path, not null.
        assertEquals("", control.getItemPath("http://host/b.mp3"));

        Intent change = only("STATUS_CHANGE");
        assertEquals(key, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        // The listener receives the key as its filename argument, together with the status.
        assertEquals(Arrays.asList(key + " QUEUED"), heard);
    }

    /**
     * Capacity example: with default size N, k0 is saved first and k1 to kN after it, making N+1
     * saved items. One must go, and the test expects it to be the first saved, k0, together with
     * its file.
     */
    @Test
    public void pastCapacityTheFileCachedLongestAgoIsDeleted() throws IOException {
        File oldest = cachedFile("k0", "oldest.mp3");
        for (int i = 1; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            control.setItemSaved("k" + i, true);
        }
        assertFalse(oldest.exists());
        assertFalse(control.isItemCached("k0"));
        assertTrue(control.isItemCached("k1"));
        // DELETED carries the key as FROM_URI and the removed file's path as TO_PATH.
        Intent deleted = only("DELETED");
        assertEquals("k0", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(oldest.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void deleteCachedFileWorksOffline() throws IOException {
        // AsyncTask work runs directly on the calling thread, so the deletion has finished by the
        // time deleteCachedFile returns and the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        goOffline();
        File file = cachedFile("http://host/a.mp3", "a.mp3");

        assertTrue(control.deleteCachedFile("http://host/a.mp3"));
        assertEquals(file.getPath(), only("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(control.isItemCached("http://host/a.mp3"));
        // The item is still known after deletion, now READY and no longer cached.
        assertEquals(CacheItem.Status.READY, control.getItem("http://host/a.mp3").status);
    }

    @Test
    public void noDownloadAndNoForegroundWhenCachedOrOffline() throws IOException {
        File file = cachedFile("http://host/a.mp3", "a.mp3");
        // A DOWNLOAD for a key that is already cached is answered with ALREADY_IN_CACHE and the
        // item's path instead of a download.
        service.onStartCommand(new Intent("com.midenix.ahmed.music.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", "http://host/a.mp3"), 0, 0);
        assertEquals(file.getPath(), only("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));

        goOffline();
        // While offline, requestDownload refuses with false.
        assertFalse(control.requestDownload("http://host/b.mp3"));
        // getNextStartedService returns null only when no start is queued at all, so this line
        // also shows that the DOWNLOAD above started no worker.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(service.getApplication()).getNextStartedService());
    }

    @Test
    public void loadOfTheFileBeingSavedWaitsForTheSaver() {
        ShadowApplication application = shadowOf(service.getApplication());
        // SAVE_CACHE starts AudioCacheSaver at once.
        service.onStartCommand(new Intent("com.midenix.ahmed.music.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "queued.cache"), 0, 0);
        assertEquals(AudioCacheSaver.class.getName(),
                application.getNextStartedService().getComponent().getClassName());

        service.onStartCommand(new Intent("com.midenix.ahmed.music.AudioCache.action.LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "queued.cache"), 0, 0);
        // A LOAD_CACHE for the file still being saved starts nothing yet.
        assertNull(application.getNextStartedService());

        // The saver's SAVED broadcast for that file name releases the waiting load, and the loader
        // is started with the same FILENAME.
        LocalBroadcastManager.getInstance(service).sendBroadcast(
                new Intent("com.midenix.ahmed.music.AudioCacheSaver.broadcast.SAVED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FILENAME", "queued.cache"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent loader = application.getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), loader.getComponent().getClassName());
        assertEquals("queued.cache", loader.getStringExtra(EXTRA + "FILENAME"));
        // registerCache is static, so its state outlives this service; the test ends by
        // registering this file name with null.
        AudioCacheService.registerCache("queued.cache", null);
    }

    @Test
    public void downloaderErrorNamesTheKeyAndTheMessage() {
        // Set to DOWNLOADING first, as for an item in progress when the downloader reports.
        service.cache.setItemStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADING);
        // The error is sent under the FileDownloader action. The service relays it under its own
        // ERROR action, with the key as FILE and the message unchanged, and marks the item ERROR.
        LocalBroadcastManager.getInstance(service).sendBroadcast(
                new Intent("com.midenix.ahmed.music.FileDownloader.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", "http://host/a.mp3")
                        .putExtra(EXTRA + "ERROR_MESSAGE", "HTTP 404"));
        Intent error = only("ERROR");
        assertEquals("http://host/a.mp3", error.getStringExtra(EXTRA + "FILE"));
        assertEquals("HTTP 404", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(CacheItem.Status.ERROR, control.getItem("http://host/a.mp3").status);
    }

    @Test
    public void mapRulesForStoringMergingAndNaming() throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setItemFileName("http://host/a.mp3", "a.mp3");
        map.setItemSizeAndStatus("http://host/a.mp3", 7, CacheItem.Status.DOWNLOADED);
        map.setItemCached("http://host/a.mp3", true);
        map.setItemStatus("http://host/b.mp3", CacheItem.Status.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Round trip: one entry with file name, size, cached flag and status, plus one with only a
        // status, are written out and read into a fresh map with every field intact.
        map.writeTo(out);
        AudioCacheMap read = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        read.readFrom(new ByteArrayInputStream(out.toByteArray()));
        CacheItem a = read.getItem("http://host/a.mp3");
        assertEquals(Arrays.asList("a.mp3", 7, true, CacheItem.Status.DOWNLOADED),
                Arrays.asList(a.fileName, a.size, a.cached, a.status));
        assertEquals(CacheItem.Status.ERROR, read.getItem("http://host/b.mp3").status);
        try {
            // Bytes that are not a written cache make readFrom throw IOException rather than yield
            // an empty map.
            read.readFrom(new ByteArrayInputStream("not a cache".getBytes()));
            fail("unreadable content");
        } catch (IOException expected) {
        }

        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setItemStatus("http://host/a.mp3", CacheItem.Status.QUEUED);
        // Merging: the other map's entry for a replaces both status and cached flag (false there,
        // so a is no longer cached). b, absent from the other map, keeps its ERROR.
        read.mergeFrom(other);
        assertEquals(CacheItem.Status.QUEUED, read.getItem("http://host/a.mp3").status);
        assertFalse(read.isCached("http://host/a.mp3"));
        assertEquals(CacheItem.Status.ERROR, read.getItem("http://host/b.mp3").status);

        // Two URIs with the same last segment, one with a query, must still get distinct names,
        // and both names keep the .mp3 extension without the query text.
        String first = map.generateFileName("http://one/song.mp3");
        String second = map.generateFileName("http://two/song.mp3?x=1");
        assertNotEquals(first, second);
        assertTrue(first.endsWith(".mp3") && second.endsWith(".mp3"));
    }
}
