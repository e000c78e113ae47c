package com.RALREZA.music;

/**
 * Keeps the playlist that the app plays: the one the playlist manager last loaded or expanded.
 */
final class AudioService {

    private static Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
