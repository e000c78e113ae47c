package com.RALREZA.music;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist's details and its tracks. It is read from and written to an app-private file by
 * PlaylistFile, and built from resource arrays by PlaylistExpander.
 */
public class Playlist {

    String id = "";
    String title = "";
    String author = "";
    String description = "";
    String artwork = "";
    String category = "";
    final List<AudioItem> tracks = new ArrayList<>();

    private Playlist() {
    }

    /** Takes what the file read. */
    Playlist(PlaylistFile file, Context context) {
        Playlist read = file.playlist;
        id = read.id;
        title = read.title;
        author = read.author;
        description = read.description;
        artwork = read.artwork;
        category = read.category;
        tracks.addAll(read.tracks);
    }

    /**
     * The file holds the time it was written, the six details and the tracks.
     */
    static final class PlaylistFile {

        enum FileState { READING, WRITING, DONE, FAILED, CANCELLED }

        volatile FileState state;
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        void read(Context context, String filename) throws IOException {
            state = FileState.READING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                Playlist read = new Playlist();
                read.id = in.readUTF();
                read.title = in.readUTF();
                read.author = in.readUTF();
                read.description = in.readUTF();
                read.artwork = in.readUTF();
                read.category = in.readUTF();
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = read;
                if (!isCancelled())
                    state = FileState.DONE;
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.title);
            out.writeUTF(playlist.author);
            out.writeUTF(playlist.description);
            out.writeUTF(playlist.artwork);
            out.writeUTF(playlist.category);
            out.writeInt(playlist.tracks.size());
            for (AudioItem track : playlist.tracks) {
                out.writeUTF(track.file);
                out.writeUTF(track.title);
                out.writeUTF(track.description);
                out.writeUTF(track.trackType);
            }
        }
    }

    /**
     * Turns the four resource arrays of a playlist into its tracks, item by item, until it is
     * cancelled.
     */
    static final class PlaylistExpander {

        enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpandState state = ExpandState.PENDING;
        String author = "";
        String description = "";
        String artwork = "";
        String category = "";
        private final Playlist playlist = new Playlist();

        PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled())
                state = ExpandState.DONE;
            return this;
        }

        Playlist build() {
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            return playlist;
        }
    }
}
