/*
 * Marks one key as downloaded in a cache file and writes the file back, on the IntentService
 * worker thread. The map comes from AudioCacheService's registry when present, else from the file
 * through AudioCacheLoader.load, else starts empty if the file is missing. A map read from the
 * file is changed and saved but not registered. Every extra of the request is copied onto the
 * result broadcast.
 */
package com.RALREZA.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file's, else a new one), saves that file and reports SAVED, ERROR or
 * CANCELLED with the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showNotification(this);
        String filename = intent.getStringExtra("com.example.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.music.extra.KEY");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A registered map is changed in place, so holders of that map see the new state at
            // once.
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is treated as an empty cache; any other read failure ends in
                    // ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.example.music.extra.PATH"));
            map.setDownloaded(key, true);
            // setStatus notifies the map's status listener only when the status changes; a map
            // read here has none set.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.music.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras gives receivers the key, path and file name of the update.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
