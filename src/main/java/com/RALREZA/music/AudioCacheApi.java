package com.RALREZA.music;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may ask of the cache. Keys are the tracks' URIs.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String fromUri);

    boolean downloadWithIntent(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String filename);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    void setItemFlag(String key, boolean downloaded);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);
}
