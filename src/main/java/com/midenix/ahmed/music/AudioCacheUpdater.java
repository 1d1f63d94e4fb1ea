/*
 * Applies one finished download to a cache file whether or not that file is loaded. It uses the
 * live map registered with AudioCacheService if there is one, otherwise it reads the file into a
 * fresh map, and then writes the result back to the file. Intents run one at a time on the
 * IntentService worker thread, and the service enters the foreground in onCreate, before any
 * intent is handled. The KEY extra is sent back in every broadcast; on success the PATH and
 * autoplay extras from the request are passed through too.
 */
package com.midenix.ahmed.music;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download made for another cache file in that file: SET_DOWNLOADED marks KEY cached
 * under the file name of PATH and reports SAVED or ERROR as local broadcasts.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED =
            "com.midenix.ahmed.music.AudioCacheUpdater.action.SET_DOWNLOADED";

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // This uses the saver's notification id and its "audio_cache" channel.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without sending a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.midenix.ahmed.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.midenix.ahmed.music.extra.KEY");
        String path = intent.getStringExtra("com.midenix.ahmed.music.extra.PATH");
        Intent i = new Intent();
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is set before the try, so both the SAVED and the ERROR broadcast carry it.
        i.putExtra("com.midenix.ahmed.music.extra.KEY", key);
        try {
            // The registered map is used if there is one, else the file's contents, else a new map.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                // Like the loader's map, this fallback map has no removal callback, so a file
                // evicted by setItemCached below is deleted without anyone being told.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    InputStream in = openFileInput(filename);
                    try {
                        map.readFrom(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    // No file yet: start with the new map
                }
            }
            // Only the last name component of PATH is stored, because getItemPath rebuilds the
            // full path from the shared cache directory; a PATH ending in /x.mp3 stores x.mp3.
            map.setItemFileName(key, new File(path).getName());
            // Marking the item cached moves KEY to the newest end of the order, and may delete the
            // oldest cached file once the count passes the capacity.
            map.setItemCached(key, true);
            // On a registered map this also calls its status listener, but only if the status
            // actually changed.
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);

            // The registered map is written here too, so the file matches memory. If this write
            // fails, the in-memory map has already been changed.
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                map.writeTo(out);
            } finally {
                out.close();
            }

            i.setAction("com.midenix.ahmed.music.AudioCacheUpdater.broadcast.SAVED");
            i.putExtra("com.midenix.ahmed.music.extra.PATH", path);
            // The autoplay flag and PendingIntent are copied through unchanged, so a receiver of
            // SAVED can act on them.
            i.putExtra("com.midenix.ahmed.music.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.midenix.ahmed.music.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.midenix.ahmed.music.extra.AUTOPLAY_INTENT");
            i.putExtra("com.midenix.ahmed.music.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
            // ERROR carries only KEY. Read failures land here as well as write failures, including
            // malformed JSON that readFrom turns into an IOException.
            i.setAction("com.midenix.ahmed.music.AudioCacheUpdater.broadcast.ERROR");
        }
        localBroadcastManager.sendBroadcast(i);
    }
}
