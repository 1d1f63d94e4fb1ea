package com.midenix.ahmed.music;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's file of that name and reports SAVED or
 * ERROR as local broadcasts.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so each must enter the
     * foreground at once, on the "audio_cache" channel that AudioCacheService creates.
     */
    static void startForeground(Service service) {
        // The saver and the updater both use this one id, so they share a single notification.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(this);
    }

    /**
     * IntentService handles intents one at a time on one worker thread, so saves from this service
     * never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.midenix.ahmed.music.extra.FILENAME");
        // Only a map registered with AudioCacheService is saved. An unknown filename gives ERROR
        // and leaves the file untouched.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // MODE_PRIVATE replaces the file's earlier contents.
                OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    map.writeTo(out);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                // The error is only logged, and the broadcast reports ERROR.
                e.printStackTrace();
            }
        }
        Intent i = new Intent();
        i.setAction("com.midenix.ahmed.music.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.midenix.ahmed.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }
}
