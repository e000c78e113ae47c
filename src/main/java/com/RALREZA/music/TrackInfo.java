package com.RALREZA.music;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a downloaded track. Each is null when the file has none.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the file's tags; null when it has none. Throws when the file can't be read.
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (artist == null && album == null && genre == null)
                return null;
            return new TrackInfo(artist, album, genre);
        } finally {
            retriever.release();
        }
    }
}
