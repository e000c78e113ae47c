package com.RALREZA.music;

import android.media.MediaPlayer;

/**
 * What a TrackLoader load ends with: the prepared player, or null when no source could be played.
 */
final class LoadResult {

    final MediaPlayer player;

    LoadResult(MediaPlayer player) {
        this.player = player;
    }
}
