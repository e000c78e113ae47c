/*
 * Writes a registered cache map to its app-private file and announces the outcome by local
 * broadcast. onHandleIntent first enters the foreground, looks up the map by FILENAME, saves it,
 * then broadcasts SAVED, CANCELLED or ERROR with the file name and leaves the foreground. save and
 * showNotification are static so AudioCacheUpdater can reuse them.
 */
package com.RALREZA.music;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that app-private file and reports SAVED,
 * ERROR or CANCELLED.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.example.music.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Entering the foreground comes first, before any work that could fail.
        showNotification(this);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so both a missing map and a failed write report it.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                // The file is already written when CANCELLED is reported; the flag only changes
                // the reported result.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.music.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Leaves the foreground and removes the notification once the broadcast is sent.
        stopForeground(true);
    }

    /** A service started with startForegroundService must enter the foreground. */
    static void showNotification(Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // Mode 0 (MODE_PRIVATE) replaces any earlier contents of the file.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, 0)))) {
            map.write(out);
        }
    }
}
