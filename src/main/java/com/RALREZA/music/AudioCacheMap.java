package com.RALREZA.music;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached tracks by key (the track's URI). A setter on a key the map lacks adds the item.
 */
public class AudioCacheMap {

    interface FileDeleteListener {
        void onFileDeleted(String filename, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    FileDeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;

    AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    void setPath(String key, String path) {
        item(key).path = path;
    }

    void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Takes in the other map's items. A downloaded item of this map stays unless the other one is
     * downloaded too; when the two name different files, this map deletes its own.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            if (mine != null && mine.downloaded) {
                if (!theirs.downloaded)
                    continue;
                if (!mine.path.equals(theirs.path)) {
                    boolean deleted = new File(mine.path).delete();
                    if (deleteListener != null)
                        deleteListener.onFileDeleted(key, mine.path, deleted);
                }
            }
            items.put(key, theirs);
        }
    }

    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    String createPath(String uri) {
        return new File(getDirectory(), URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
    }

    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            out.writeBoolean(entry.getValue().downloaded);
        }
    }

    void read(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = item(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = item.downloaded ? CacheItem.Status.DOWNLOADED : CacheItem.Status.READY;
        }
    }
}
