package com.RALREZA.music;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Prepares a MediaPlayer for a track off the main thread: from its cached file when the cache has
 * it downloaded, else (or when that fails) from its URI. Results come on the main thread.
 */
final class TrackLoader {

    interface LoadCallback {
        /** Ends every load, with the prepared player or none. */
        void onDataReady(LoadResult result);

        /** -1: the source can't be opened; -3: the player can't play it. */
        void onLoadError(String message, int code);
    }

    private TrackLoader() {
    }

    static void load(AudioCacheApi cache, AudioItem item, LoadCallback callback) {
        final List<String> sources = new ArrayList<>();
        if (cache != null && cache.isDownloaded(item.file))
            sources.add(cache.getFilePath(item.file));
        sources.add(item.file);
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            MediaPlayer player = null;
            for (String source : sources) {
                MediaPlayer candidate = new MediaPlayer();
                int code = -1;
                try {
                    candidate.setDataSource(source);
                    code = -3;
                    candidate.prepare();
                    player = candidate;
                    break;
                } catch (Exception e) {
                    candidate.release();
                    final String message = e.getMessage() != null ? e.getMessage() : e.toString();
                    final int failure = code;
                    main.post(() -> callback.onLoadError(message, failure));
                }
            }
            final LoadResult result = new LoadResult(player);
            main.post(() -> callback.onDataReady(result));
        });
    }
}
