package com.RALREZA.music;

/**
 * Receives a track's tags on the main thread; null when the track has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
