package com.RALREZA.music;

/**
 * One track in an AudioCacheMap: where its file goes, whether it is downloaded, and how far its
 * download has come.
 */
public class CacheItem {

    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
