/*
 * Loads are queued on the IntentService worker thread, so at most one cache file is parsed at a
 * time. The map goes to AudioCacheService.registerCache only once it has been read and its stream
 * closed. Each outcome is sent through LocalBroadcastManager to receivers in the same process.
 */
package com.midenix.ahmed.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into a new map, registers it with AudioCacheService and reports
 * LOADED, FILE_NOT_FOUND or ERROR as local broadcasts.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.midenix.ahmed.music.extra.FILENAME");
        boolean mergeAndDelete =
                intent.getBooleanExtra("com.midenix.ahmed.music.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            // The map gets the default capacity and no removal callback. readFrom never trims, so
            // a file holding more cached items than the capacity is loaded unchanged.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            InputStream in = openFileInput(filename);
            try {
                map.readFrom(in);
            } finally {
                in.close();
            }
            // This is reached only when reading and closing both succeeded, so a malformed or
            // partly read file is never registered.
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // tell a missing file from a broken one.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            // Malformed JSON and unknown status names reach this catch as the IOException thrown
            // by readFrom.
            result = "ERROR";
        }
        // The service's loader receiver branches on MERGE_AND_DELETE, so every result carries it.
        Intent i = new Intent();
        i.setAction("com.midenix.ahmed.music.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.midenix.ahmed.music.extra.FILENAME", filename);
        i.putExtra("com.midenix.ahmed.music.extra.MERGE_AND_DELETE", mergeAndDelete);
        localBroadcastManager.sendBroadcast(i);
    }
}
