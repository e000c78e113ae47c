/*
 * Loads a cache map from an app-private file on the IntentService worker thread and announces the
 * outcome by local broadcast. onHandleIntent calls load, registers the map with AudioCacheService
 * only when the service has not been destroyed meanwhile, and sends an action ending in LOADED,
 * CANCELLED, FILE_NOT_FOUND or ERROR. The broadcast carries the file name and echoes the request's
 * MERGE_AND_DELETE flag, defaulting to false. load is static so AudioCacheUpdater can reuse it
 * without registering the result.
 */
package com.RALREZA.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new AudioCacheMap, registers it under that name and
 * reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED. MERGE_AND_DELETE goes back with the result.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_MERGE_AND_DELETE = "com.example.music.extra.MERGE_AND_DELETE";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = load(this, filename);
            // A map read after the service was destroyed is dropped rather than registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.music.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // Built without a delete listener; read adds each stored item to this empty map.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            map.read(in);
        }
        return map;
    }
}
