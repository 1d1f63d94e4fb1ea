/*
 * Keeps the cache index that maps audio URIs to local files and hands the slow work to other
 * services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write
 * index files by name, and AudioCacheUpdater records downloads meant for an index file that is not
 * current. Requests arrive as onStartCommand actions or as direct calls through the
 * AudioCacheControl methods. The four inner receivers take the helpers' local broadcasts, update
 * the current map's item status and send this service's own AudioCache broadcasts. A static
 * registry of maps keyed by index filename carries maps between this service and the index
 * services. The fields loaderFilename, saverFilename and queuedFilename keep a load and a save of
 * the same name apart, while activeDownloads and pendingDownloads decide when the foreground
 * notification ends and a save runs.
 */
package com.midenix.ahmed.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The inner receivers and the listener objects read and write this instance's fields directly. The
 * receivers exist only between onCreate and onDestroy, and onDestroy unregisters them before it
 * clears the cache field, which is why their handlers use cache without a null check.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * The registry is static, so it outlives any one service instance and is untouched by
     * onDestroy. It is created on the first registerCache call with a non-empty name.
     * ConcurrentHashMap rejects null values, so a null map is stored as a removal rather than a
     * put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The value is passed to the AudioCacheMap constructor in all three places a map is created
     * here. Changing it affects only maps made afterwards, not maps already sitting in the
     * registry.
     */
    static int getDefaultCacheSize() {
        // Default size of the audio cache
        return 1024;
    }

    /**
     * Set in wall-clock milliseconds by statusChangeListener and by the loader receiver after a
     * load or merge. Together with lastSaveTime it drives isChangedSinceSave. Both start at 0, so
     * nothing counts as changed until the first status change or load.
     */
    private long lastChangeTime;

    /**
     * Stamped only when the saver reports SAVED for the name in saverFilename. Cancelled or failed
     * saves leave it alone, so the index still counts as changed.
     */
    private long lastSaveTime;

    /**
     * Name of the index file being saved, or "" once the saver has replied or after onCreate and
     * onDestroy. startSaving skips a second save of the same name, and loadCacheFile parks a load
     * of this name in queuedFilename.
     */
    private String saverFilename;

    /**
     * Name of the index file being loaded. loadCacheFile will not start a second loader for it,
     * and the loader receiver clears it on a matching LOADED, CANCELLED, FILE_NOT_FOUND or ERROR
     * reply outside the merge path.
     */
    private String loaderFilename;

    /**
     * One slot only, so a second parked load replaces the first. The saver receiver replays it
     * after any reply for the saving name.
     */
    private String queuedFilename = "";

    /**
     * Name of the index file the cache field belongs to. download() sends it with each request, so
     * replies can be told apart after a switch. SAVE_CACHE and LOAD_CACHE fall back to it when no
     * name is given.
     */
    String currentFilename = "";

    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * Raised once for each download started by download() and lowered on each counted outcome. It
     * is clamped at 0. When it reaches 0, a save runs if the index changed and the foreground
     * notification is removed.
     */
    private int activeDownloads;

    /**
     * Holds the URIs scheduled or reported downloading for this service. It is created lazily and
     * set back to null when the last entry is removed, so every reader checks for null first.
     * While a URI is in here, download() returns true without starting another download of it.
     */
    private Set<String> pendingDownloads;

    /**
     * The count goes up before startForeground. Each download reuses the same notification id, so
     * several downloads share one notification that is updated in place.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null map removes the entry for the name, and a non-null
     * map replaces whatever was registered under it.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Writes a true flag under the key "notfound_" plus the filename into this service's private
     * preferences. apply() returns at once and writes to disk in the background. Empty or null
     * names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the name, so the map is registered under that name before the
     * saver starts. Any map already registered under it is replaced. A second request for the name
     * already saving is dropped. A different name overwrites saverFilename, and the saver receiver
     * then ignores replies for the earlier name. On API 26+ a service started with
     * startForegroundService must itself call startForeground within the system's time limit.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(saverFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCache(filename, map);
                saverIntent.putExtra("com.midenix.ahmed.music.extra.FILENAME", filename);
                saverFilename = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;

    }

    /**
     * Every map this service makes current gets this callback, either through the constructor or
     * by assignment in switchToCache and the merge path. A successful removal is sent as DELETED
     * with the filename in FROM_URI, and a failed one as ERROR with a message that names the path.
     */
    private AudioCacheMap.FileRemovalCallback fileRemovalCallback = new AudioCacheMap.FileRemovalCallback() {
        @Override
        public final void onFileRemoved(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(filename, message);
            }
        }
    };

    // The Audio File Cache
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), fileRemovalCallback);

    /**
     * The save goes under currentFilename. While that is still "", startSaving drops the request,
     * so nothing is written.
     */
    private void saveIfChanged() {

        if (isChangedSinceSave()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Saves the current map under the given name whether or not it changed, and registers that map
     * under the name even when it differs from currentFilename.
     */
    final void saveCacheFile(String filename) {
        startSaving(filename, cache);
    }

    /**
     * ALREADY_IN_CACHE is sent when download() finds the file on disk without downloading. Like
     * the other senders here it uses LocalBroadcastManager, so only receivers in this process get
     * it, and it cannot run before onCreate sets localBroadcastManager.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.midenix.ahmed.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.midenix.ahmed.music.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.midenix.ahmed.music.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for a finished download from FileDownloaderReceiver, and also from
     * AudioCacheUpdaterReceiver once the updater has recorded a download in another index file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.midenix.ahmed.music.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.midenix.ahmed.music.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.midenix.ahmed.music.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The first argument goes into FROM_URI. Callers pass the item key there, so listeners read
     * DELETED the same way as DOWNLOADED.
     */
    final void broadcastDeleted(String filename, String path) {

        Intent i = new Intent();
        i.setAction("com.midenix.ahmed.music.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.midenix.ahmed.music.extra.FROM_URI", filename);
        i.putExtra("com.midenix.ahmed.music.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * The FILE extra is "", so listeners cannot tell which item or index file failed. It is used
     * for saver and loader errors and for download errors that carry no message.
     */
    final void broadcastError() {
        // Broadcast when Error occurs
        Intent i = new Intent();
        i.setAction("com.midenix.ahmed.music.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.midenix.ahmed.music.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * FILE carries the item key or filename the error belongs to, and ERROR_MESSAGE carries the
     * text.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent i = new Intent();
        i.setAction("com.midenix.ahmed.music.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.midenix.ahmed.music.extra.ERROR_MESSAGE", message);
        i.putExtra("com.midenix.ahmed.music.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.midenix.ahmed.music.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.midenix.ahmed.music.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for both a cancelled save and a cancelled load, so only the filename extra tells
     * listeners which index file was affected.
     */
    final void broadcastCancelled(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.midenix.ahmed.music.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.midenix.ahmed.music.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * When no map is registered under the name, a fresh empty map becomes current and is
     * registered, and the loader is started. When the loader later reports LOADED for this name,
     * the receiver calls back in with merge set, and the map then registered under the name takes
     * over. A registered map is reused at once, after the callback and listener are moved onto it.
     * With merge, it takes in the old map's entries. Example: current "a", "b" registered, merge
     * true gives b.mergeFrom(a), cache = b, currentFilename "b". The old map stays registered
     * under its own name.
     */
    final void switchToCache(String filename, boolean merge) {

        AudioCacheMap newCache = findCache(filename);

        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), fileRemovalCallback);
            cache.statusListener = statusChangeListener;
            AudioCacheService.registerCache(filename, cache);
            loadCacheFile(filename);
        } else {
            newCache.removalCallback = fileRemovalCallback;
            newCache.statusListener = statusChangeListener;
            if (merge) {
                if (cache != null && newCache != cache) {
                    newCache.mergeFrom(cache);
                }
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * A name that is already loading is not requested twice, and a name that is being saved is
     * queued until the saver reports back; a matching queued request is consumed here.
     */
    final void loadCacheFile(String filename) {

        if (filename != null && filename.length() > 0) {
            // A load of the name being saved is parked rather than started, so the loader does not
            // read a file the saver is still writing. The saver receiver replays it once the save
            // ends.
            if (filename.equals(saverFilename)) {
                queuedFilename = filename;
            } else if (!filename.equals(loaderFilename)) {
                // Unlike the saver, the loader is started with plain startService.
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.midenix.ahmed.music.extra.FILENAME", filename);
                loaderFilename = filename;
                startService(loaderIntent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * This setter and the three below delegate to the current map. Status changes then reach
     * statusChangeListener, which stamps lastChangeTime. After onDestroy clears cache they do
     * nothing.
     */
    public final void setItemSaved(String path, boolean saved) {

        if (cache != null) {
            cache.setItemCached(path, saved);
        }
    }

    public final void setItemSize(String path, int size) {

        if (cache != null) {
            cache.setItemSize(path, size);
        }
    }

    public final void setItemSizeAndStatus(String path, int size, CacheItem.Status status) {

        if (cache != null) {
            cache.setItemSizeAndStatus(path, size, status);
        }
    }

    public final void setItemStatus(String path, CacheItem.Status status) {

        if (cache != null) {
            cache.setItemStatus(path, status);
        }
    }

    /**
     * The builder is made once and reused. The progress handler later changes its text and
     * progress, and download() resets only the text. The channel id must match the channel created
     * in onCreate. Below API 26, NotificationCompat ignores the channel id.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";

            // Build Notification
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    AUDIO_CACHE_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * scheduled. Returns false when there is no map, the URI is null or empty, or there is no
     * connection. Example: overwrite false, cached, file present gives status READY, an
     * ALREADY_IN_CACHE broadcast and true. Cached but file missing falls through to a fresh
     * download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite set, the cached copy is not checked and the file is downloaded again.
            if (!overwrite && cache.isCached(fromUri)) {
                // Already in cache.  Check that the file actually exists.

                String path = cache.getItemPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    // Make sure status is set to ready
                    cache.setItemStatus(fromUri, CacheItem.Status.READY);

                    // Tell everyone the file is already cached
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }

            }

            // Schedule download if a connection is present
            if (ConnectivityUtil.isConnected()) {

                // Set the item's status to queued
                cache.setItemStatus(fromUri, CacheItem.Status.QUEUED);

                // Ensure the final directory exists
                File dir = new File(cache.getDirectory());
                // mkdirs returns false when the directory already exists. Its result is not
                // checked, and a failure to create it shows up later as a download error.
                dir.mkdirs();

                // Generate a file name for the item
                String toFilename = cache.generateFileName(fromUri);
                // The file name is stored on the item first, because the TO_PATH extra below is
                // read back from the map through getItemPath.
                cache.setItemFileName(fromUri, toFilename);

                // Run a service to download and save file

                Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);

                fileDownloaderIntent.putExtra("com.midenix.ahmed.music.extra.FROM_URI", fromUri);
                fileDownloaderIntent.putExtra("com.midenix.ahmed.music.extra.TO_PATH", cache.getItemPath(fromUri));
                fileDownloaderIntent.putExtra("com.midenix.ahmed.music.extra.ACCEPT_HEADER", "audio/*");
                fileDownloaderIntent.putExtra("com.midenix.ahmed.music.extra.AUTOPLAY", autoplay);
                // Replies carry this name back. FileDownloaderReceiver compares it with
                // currentFilename to choose between updating the current map and handing the
                // result to AudioCacheUpdater.
                fileDownloaderIntent.putExtra("com.midenix.ahmed.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
                fileDownloaderIntent.putExtra("com.midenix.ahmed.music.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    fileDownloaderIntent.putExtra("com.midenix.ahmed.music.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                fileDownloaderIntent.putExtra("com.midenix.ahmed.music.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptable = new ArrayList<>();
                // A response whose MIME type is in this list is not accepted as audio by the
                // downloader.
                unacceptable.add("text/html");
                fileDownloaderIntent.putStringArrayListExtra("com.midenix.ahmed.music.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);

                Notification noti = getNotificationBuilder()
                       .setContentText("").build();
                // The foreground count goes up and the URI is marked pending before this method
                // returns. A later call for the same URI then returns early at the pending check.
                showForegroundNotification(noti);
                startService(fileDownloaderIntent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Add an item to the set of pending downloads
     *
     * @param fromUri The URI of the item to download
     **/
    private void addPendingDownload(String fromUri) {
        // ArraySet ignores duplicates, so the DOWNLOADING handler can add a URI that download()
        // already added.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * A null URI, or no set at all, counts as not pending.
     */
    final boolean isPendingDownload(String fromUri) {
        if (pendingDownloads != null && fromUri != null) {
            if (pendingDownloads.contains(fromUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strictly greater, so equal stamps, including the starting 0 and 0, count as saved.
     */
    private boolean isChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Attached to every map made current. Each item status change stamps lastChangeTime, sends
     * STATUS_CHANGE with the enum name and filename, and then forwards to the external listener if
     * one is set.
     */
    private final AudioCacheControl.StatusListener statusChangeListener = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            // Record modified time of AudioCache
            lastChangeTime = System.currentTimeMillis();

            // Broadcast the status change
            Intent i = new Intent();
            i.setAction("com.midenix.ahmed.music.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.midenix.ahmed.music.extra.STATUS", status.name());
            i.putExtra("com.midenix.ahmed.music.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(i);

            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * A single external listener. setStatusListener replaces it, and passing null detaches it.
     */
    private AudioCacheControl.StatusListener statusListener;

    public final void setStatusListener(AudioCacheControl.StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Returns "" once onDestroy has cleared cache.
     */
    public final String getCacheDirectory() {

        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Plain request: no overwrite, no autoplay and no autoplay intent, with the same return rules
     * as download().
     */
    public final boolean requestDownload(String fromUri) {
        boolean autoplay = false;
        boolean overwrite = false;
        return download(fromUri, overwrite, autoplay, null);
    }

    /**
     * Returns true whenever the key is cached, even if the path is empty or deletion fails later;
     * the actual result arrives by DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String from) {

        // Cache must exist and the key must not be empty
        if (cache != null && from != null && from.length() > 0) {

            // Check that file is actually in the cache
            if (cache.isCached(from)) {

                // Determine the filename to delete
                final String filename = cache.getItemPath(from);

                // An empty path skips both branches, yet the method still returns true below.
                if (filename != null && filename.length() > 0) {

                    final File file = new File(filename);

                    // A file already gone from disk is only unmarked in the map and set to READY,
                    // without a DELETED broadcast.
                    if (file.exists()) {
                        // The callback may come after onDestroy has cleared the cache field
                        final AudioCacheMap fromCache = cache;

                        // Delete the file
                        deleteFile(filename, new FileDeleteTask.DeleteCallback() {

                            @Override
                            public void onDeleted(boolean success) {

                                // On success the item is unmarked and set to READY. The status
                                // change reaches the listener before DELETED is sent.
                                if (success) {
                                    // Remove item from cache list
                                    fromCache.setItemCached(from, false);

                                    // Set the status of the item to ready
                                    fromCache.setItemStatus(from, CacheItem.Status.READY);

                                    // Broadcast that file has been deleted
                                    broadcastDeleted(from, filename);

                                } else {
                                    String message = getString(R.string.unable_to_delete_file,
                                            filename);
                                    broadcastErrorMessage(from, message);
                                }
                            }
                        });
                    } else {
                        // Remove item from cache list
                        cache.setItemCached(from, false);

                        // Set the status of the item to ready
                        cache.setItemStatus(from, CacheItem.Status.READY);

                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no map, this getter and the four below return CacheItem.empty(), false, false, "" and
     * "".
     */
    public final CacheItem getItem(String key) {

        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isItemPresent(String key) {

        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    public final boolean isItemCached(String key) {

        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getItemPath(String key) {

        if (cache != null) {
            return cache.getItemPath(key);
        }
        return "";
    }

    public final String getItemFileName(String key) {

        if (cache != null) {
            return cache.getItemFileName(key);
        }
        return "";
    }

    // Broadcast receiver for broadcasts from FileDownloader
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Handles DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR from FileDownloader. A reply
     * counts for the current index when its AUDIO_CACHE_FILENAME matches currentFilename. Replies
     * for other index files still update the current map whenever that map holds the same key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.midenix.ahmed.music.extra.AUDIO_CACHE_FILENAME");

            boolean isForCurrentCache = false;
            if (cacheFilename != null && cacheFilename.equals(currentFilename)) {
                isForCurrentCache = true;
            }

            if ("com.midenix.ahmed.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.midenix.ahmed.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A reply for another index file is applied here only when the current map
                    // already has the key, so keys are not added to it.
                    if (isForCurrentCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.midenix.ahmed.music.extra.TO_PATH");

                        // Set the status of the item to downloading
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // Only downloads for this cache file are counted, so only they are pending
                        if (isForCurrentCache) {
                            addPendingDownload(fromUri);
                        }

                        // Broadcast that a file is downloading
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // Example: download() scheduled u, so activeDownloads is 1 and pending is {u}.
            // DOWNLOADED for the current index marks u cached and DOWNLOADED, fires autoplay if
            // asked, empties pending to null, broadcasts, and takes the count to 0. The status
            // changes have stamped lastChangeTime, so saveIfChanged starts a save and
            // stopForeground(true) removes the notification.
            if ("com.midenix.ahmed.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.midenix.ahmed.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.midenix.ahmed.music.extra.TO_PATH");

                        // Mark in cache list that file is cached
                        cache.setItemCached(fromUri, true);

                        // Set the status of the item to downloaded
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Start autoplay if requested
                        boolean autoplay = intent.getBooleanExtra("com.midenix.ahmed.music.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.midenix.ahmed.music.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException. It is
                                    // caught so the rest of the bookkeeping still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Pending intent was canceled
                                }
                            }
                        }

                        boolean should_remove = true;
                        // Decided before the pending entry is removed below, because
                        // isPendingDownload would return false afterwards.
                        if (!isForCurrentCache && !isPendingDownload(fromUri)) {
                            // Only downloads started or pending here count
                            // as active downloads
                            should_remove = false;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast that file has downloaded successfully
                        broadcastDownloaded(fromUri, toPath);

                        if (should_remove) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map held the key, so the other index file
                    // always gets the download recorded when its name, the URI and the path are
                    // all non-empty.
                    if (!isForCurrentCache) {
                        String toPath = intent.getStringExtra("com.midenix.ahmed.music.extra.TO_PATH");
                        // Let the updater record the download in the other cache file
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.midenix.ahmed.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent!=null)
                            {
                                // All extras of the downloader's broadcast are copied, including
                                // AUTOPLAY and AUTOPLAY_INTENT. The three puts that follow then
                                // set the file name, key and path explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.midenix.ahmed.music.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.midenix.ahmed.music.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.midenix.ahmed.music.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            // PROGRESS only refreshes the notification and leaves status and counts alone. The
            // label is the text after the last '/' or, failing that, the last '\'. For example,
            // ".../audio/x.mp3" shows "x.mp3", and a path with neither separator shows in full.
            if ("com.midenix.ahmed.music.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.midenix.ahmed.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCache || cache.hasItem(fromUri)) {

                        // Get progress
                        long read = intent.getLongExtra("com.midenix.ahmed.music.extra.PROGRESS_BYTES", 0);
                        long length = intent.getLongExtra("com.midenix.ahmed.music.extra.TOTAL_BYTES", 0);

                        // Get filename
                        String fullPath = intent.getStringExtra("com.midenix.ahmed.music.extra.TO_PATH");
                        String file = "";
                        if (fullPath != null) {
                            file = fullPath;
                            int index = fullPath.lastIndexOf('/');
                            if (index < 0) {
                                index = fullPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                file = file.substring(index + 1);
                            }
                        }

                        // Show notification
                        Notification noti = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int) length, (int) read, false).build();
                        // Uses the same id as startForeground, so the foreground notification
                        // itself is updated.
                        notificationManager.notify(R.id.audio_download_notification, noti);
                    }
                }
                return;
            }
            // A cancellation lowers the count only when it belongs to the current index or its key
            // is pending here. This keeps other index files' downloads from reducing the count of
            // downloads started here.
            if ("com.midenix.ahmed.music.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.midenix.ahmed.music.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForCurrentCache || cache.hasItem(key)) {

                        // Set the status of the item
                        cache.setItemStatus(key, CacheItem.Status.CANCELLED);

                        boolean should_remove = false;

                        if (isForCurrentCache) {
                            // Download was started for the current cache file
                            should_remove = true;
                        } else if (isPendingDownload(key)) {
                            // Download of another cache file that is pending here
                            should_remove = true;
                        }

                        if (should_remove) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // Same counting rule as CANCELLED. A message from the downloader is passed on with the
            // key, otherwise the generic ERROR is sent.
            if ("com.midenix.ahmed.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.midenix.ahmed.music.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForCurrentCache || cache.hasItem(key)) {

                        // Set the status of the item
                        cache.setItemStatus(key, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.midenix.ahmed.music.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(key, message);
                        } else {
                            broadcastError();
                        }

                        boolean should_remove = false;
                        if (isForCurrentCache) {
                            // Download was started for the current cache file
                            should_remove = true;
                        } else if (isPendingDownload(key)) {
                            // Download of another cache file that is pending here
                            should_remove = true;
                        }

                        if (should_remove) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Sent when FileDownloader reports that a transfer has begun, with the source URI and target
     * path.
     */
    final void broadcastDownloading(String from, String to) {

        Intent i = new Intent();
        i.setAction("com.midenix.ahmed.music.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.midenix.ahmed.music.extra.FROM_URI", from);
        i.putExtra("com.midenix.ahmed.music.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(i);
    }

    // Broadcast receiver for broadcasts from Updater
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles replies from AudioCacheUpdater. SAVED may fire autoplay and then broadcasts
     * DOWNLOADED. CANCELLED and ERROR send nothing and only settle the counts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.midenix.ahmed.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.midenix.ahmed.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.midenix.ahmed.music.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.midenix.ahmed.music.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.midenix.ahmed.music.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Pending intent was canceled
                            }
                        }
                    }

                    // A key is still pending here when download() started it under one index file
                    // and the current map lacked the key when DOWNLOADED came back, so
                    // FileDownloaderReceiver did not count it. This branch then does the counting.
                    // Without it, DOWNLOADED is only broadcast again.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast that file has downloaded
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }

                    broadcastDownloaded(key, path);
                }
            } else if ("com.midenix.ahmed.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.midenix.ahmed.music.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.midenix.ahmed.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.midenix.ahmed.music.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Broadcast receiver for broadcasts from AudioCacheSaver
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Only replies for the name in saverFilename are acted on. Any other name is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.midenix.ahmed.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.midenix.ahmed.music.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {

                    // Record the time
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast that file is saved
                    broadcastSaved(filename);

                    // saverFilename is cleared before the parked load is replayed. Otherwise
                    // loadCacheFile would see the name still saving and park it again.
                    saverFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCacheFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.midenix.ahmed.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.midenix.ahmed.music.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {

                    // Broadcast that saving was cancelled
                    broadcastCancelled(filename);
                    // A cancelled save leaves lastSaveTime alone, so a later saveIfChanged tries
                    // again.
                    saverFilename = "";

                    // Check if there's a queued loader
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCacheFile(queuedFilename);
                        queuedFilename = "";
                    }

                }
            } else if ("com.midenix.ahmed.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.midenix.ahmed.music.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {

                    // Broadcast that an error occurred
                    broadcastError();
                    // As with CANCELLED, the index still counts as changed after a failed save.
                    saverFilename = "";

                    // Check if there's a queued loader
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCacheFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    // Broadcast receiver for broadcasts from AudioCacheLoader
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles LOADED, CANCELLED, FILE_NOT_FOUND and ERROR from AudioCacheLoader. With
     * MERGE_AND_DELETE, a loaded index file is folded into the current one and then discarded.
     * Without it, a load for the current name replaces the placeholder map set up by
     * switchToCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.midenix.ahmed.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.midenix.ahmed.music.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    boolean merge_and_delete = intent.getBooleanExtra("com.midenix.ahmed.music.extra.MERGE_AND_DELETE", false);
                    if (merge_and_delete) {
                        boolean success = false;
                        if (filename != null && filename.length() > 0) {
                            // The merge path needs a name other than currentFilename and a map
                            // registered under it. If either is missing, nothing is merged or
                            // broadcast.
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap loadedCache = findCache(filename);
                                if (loadedCache != null) {
                                    if (loadedCache != null) {
                                        loadedCache.removalCallback = fileRemovalCallback;
                                        loadedCache.statusListener = statusChangeListener;
                                        if (loadedCache != cache) {
                                            if (cache != null) {
                                                loadedCache.mergeFrom(cache);
                                            }
                                        }
                                        // The loaded map, now holding the old current entries,
                                        // becomes current and is registered under currentFilename.
                                        // The next save therefore writes the merged result under
                                        // the current name.
                                        cache = loadedCache;
                                        registerCache(currentFilename, cache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The source index file is deleted there, and
                                    // the deletion result is ignored.
                                    File file = getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        deleteFile(path, new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean result) {
                                            }
                                        });
                                    }
                                    // The merged-away name is flagged in preferences and dropped
                                    // from the registry, so findCache no longer returns its map.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (cacheMaps != null && filename != null && filename.length() > 0) {
                                        cacheMaps.remove(filename);
                                    }
                                    success = true;
                                }
                            }
                        }
                        if (success) {
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // merged index.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {

                        boolean merge = true;
                        // merge is true, so entries recorded in the placeholder map while the load
                        // ran are carried into the loaded map.
                        switchToCache(filename, merge);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        // The load counts as a change, so the index is saved again after the next
                        // counted download or in onDestroy.
                        lastChangeTime = System.currentTimeMillis();

                        // Broadcast that file is loaded
                        broadcastLoaded(filename);

                        loaderFilename = "";
                    } else if (filename.equals(loaderFilename)) {
                        // Another file loaded by name stays registered for a later switch
                        broadcastLoaded(filename);
                        loaderFilename = "";
                    }
                }
            } else if ("com.midenix.ahmed.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.midenix.ahmed.music.extra.FILENAME");
                // Only a reply for the name being loaded clears loaderFilename. Stale
                // cancellations are ignored.
                if (filename != null && filename.equals(loaderFilename)) {

                    // Broadcast that loading was cancelled
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.midenix.ahmed.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.midenix.ahmed.music.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.midenix.ahmed.music.extra.MERGE_AND_DELETE", false);
                // In the merge case the missing file is only flagged in preferences. There is no
                // broadcast, and loaderFilename is left as it is.
                if (merge_and_delete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {

                    if (filename != null && filename.equals(loaderFilename)) {

                        // Broadcast that an error occurred
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            } else if ("com.midenix.ahmed.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.midenix.ahmed.music.extra.FILENAME");

                boolean merge_and_delete = intent.getBooleanExtra("com.midenix.ahmed.music.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are ignored. Otherwise they are handled like
                // FILE_NOT_FOUND.
                if (!merge_and_delete) {
                    if (filename != null && filename.equals(loaderFilename)) {

                        // Broadcast that an error occurred
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Sent after the saver confirms a write, with the name that was saved.
     */
    final void broadcastSaved(String filename) {

        Intent i = new Intent();
        i.setAction("com.midenix.ahmed.music.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.midenix.ahmed.music.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Null until onCreate. Every broadcast sender and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Field initialisers run as part of construction, including the creation of the first map.
     */
    public AudioCacheService() {
        super();
    }

    /**
     * Takes a full path, not a file name, and overloads Context.deleteFile(String) rather than
     * overriding it. The outcome reaches the caller only through the callback, from
     * FileDeleteTask.
     */
    private void deleteFile(String filename, FileDeleteTask.DeleteCallback callback) {
        FileDeleteTask task = new FileDeleteTask(callback);
        task.execute(filename);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.midenix.ahmed.music.AudioCache.action.START")) {
        } else if (action.equals("com.midenix.ahmed.music.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.midenix.ahmed.music.extra.FILENAME");
            // With neither a given name nor a current name, filename stays empty and startSaving
            // drops the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean only_if_changed = intent.getBooleanExtra("com.midenix.ahmed.music.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the index is saved unconditionally. With it, only a change
            // newer than the last save triggers a write.
            if (!only_if_changed) {
                saveCacheFile(filename);
            } else {
                if (isChangedSinceSave()) {
                    saveCacheFile(filename);
                }
            }
        } else if (action.equals("com.midenix.ahmed.music.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.midenix.ahmed.music.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Loading currentFilename leads, on LOADED, to switchToCache with merge, which folds
            // the in-memory entries into the loaded map.
            loadCacheFile(filename);
        } else if (action.equals("com.midenix.ahmed.music.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.midenix.ahmed.music.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.midenix.ahmed.music.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.midenix.ahmed.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.midenix.ahmed.music.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.midenix.ahmed.music.extra.AUTOPLAY_INTENT");
            // The return value is discarded, so a missing connection or empty URI shows up only as
            // the absence of any download broadcast.
            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.midenix.ahmed.music.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.midenix.ahmed.music.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder object wrapping this instance is returned for each bind.
        return new LocalBinder<>(this);

    }

    @Override
    public void onCreate() {
        String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.context = getApplicationContext();
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        // Notification setup
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String description = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                    new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL, description, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map left at the AudioCacheMap.EMPTY sentinel is replaced with a fresh one. The
        // listener is attached here because it did not exist yet when the cache field was
        // initialised.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), fileRemovalCallback);
        }
        if (cache != null) {
            cache.statusListener = statusChangeListener;
        }

        // Register for broadcasts from Updater
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.midenix.ahmed.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.midenix.ahmed.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.midenix.ahmed.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
        // Register for broadcasts from FileDownloader
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.midenix.ahmed.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.midenix.ahmed.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.midenix.ahmed.music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.midenix.ahmed.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.midenix.ahmed.music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Register for broadcasts from AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.midenix.ahmed.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.midenix.ahmed.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.midenix.ahmed.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The save and load trackers start empty together with their receivers, so a new
                // instance does not wait on replies meant for an earlier one.
                saverFilename = "";
            }
        }

        // Register for broadcasts from AudioCacheLoader
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.midenix.ahmed.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.midenix.ahmed.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.midenix.ahmed.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.midenix.ahmed.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFilename = "";
            }
        }
    }

    @Override
    public void onDestroy() {

        // Unregister for broadcasts from fileDownloaderReceiver
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // Unregister for broadcasts from saverReceiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }

        // Unregister for broadcasts from loaderReceiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        // Unregister for broadcasts from updaterReceiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.removalCallback = null;
            cache = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
