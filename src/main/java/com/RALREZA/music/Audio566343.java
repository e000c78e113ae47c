/*
 * An activity that lists the current playlist's tracks, plays a tapped track, shows a track's
 * details and downloads or deletes its cached file. onCreate registers for playlist-manager and
 * cache broadcasts, starts and binds the cache service, and either shows the playlist already held
 * by AudioService or asks the manager to load it; a NOT_LOADED reply makes expandPlaylist build it
 * from resources instead. The info button runs showInfo, which fills the info* fields through
 * ShowPlainInfo or TrackInfoHandler, then buildInfoText, then dialog 2. infoPending is shared
 * between showInfo's background read and onDestroy, so a read that finishes after the screen
 * closes shows nothing.
 */
package com.RALREZA.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.List;

/**
 * The audio screen: lists the playlist's tracks, plays them, shows their info and downloads them
 * into the cache.
 */
public class Audio566343 extends Activity {

    /**
     * Name of the playlist file that the load intent reads and that expandPlaylist asks the
     * manager to save to.
     */
    static final String PLAYLIST_FILE = "audio566343_playlist";
    /**
     * Cache file name handed to the bound cache service once it connects.
     */
    static final String CACHE_FILE = "audio566343_cache";
    private static final String EXTRA_PREFIX = "com.example.music.PlaylistManager.extra.";
    /**
     * Playlist-manager broadcasts are this prefix plus a suffix such as PLAYLIST_LOADED; Receiver
     * compares against it.
     */
    private static final String PLAYLIST_BROADCAST = Audio566343_PlaylistManager.getActionPrefix() + "broadcast.";

    /**
     * Set by TrackLoadHandler.onLoadError and shown by playTrack when a load yields no player.
     */
    String loadErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Guards dialog 2: onCreateDialog builds the info dialog only while this is true, and
     * dismissing it clears it.
     */
    boolean infoDialogRequested;
    /**
     * True from showInfo until a result is shown or the activity is destroyed; background results
     * run only while it holds.
     */
    boolean infoPending;

    /**
     * Message of the info dialog, rebuilt by buildInfoText before each showDialog(2).
     */
    private String infoText = "";
    /**
     * Null until the service connects and again after it disconnects; rows disable downloads and
     * showInfo skips the file read while it is null.
     */
    private AudioCacheService cache;
    /**
     * The player currently playing, if any; released before a new one replaces it and in
     * onDestroy.
     */
    private MediaPlayer player;
    /**
     * Starts empty so the adapter reports zero rows before any playlist arrives.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    private final TrackAdapter adapter = new TrackAdapter();
    private final Receiver receiver = new Receiver();
    private final Connection connection = new Connection();
    private TextView status;
    private AspectRatioImageView artwork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio566343);
        status = findViewById(R.id.status);
        artwork = findViewById(R.id.artwork);
        RecyclerView list = findViewById(R.id.tracks);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // One filter collects both the playlist manager's broadcasts and the cache's
        // STATUS_CHANGE, DOWNLOADED and DELETED broadcasts.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" })
            filter.addAction(PLAYLIST_BROADCAST + action);
        for (String action : new String[] { "STATUS_CHANGE", "DOWNLOADED", "DELETED" })
            filter.addAction("com.example.music.AudioCache.broadcast." + action);
        // The senders in this code add CATEGORY_DEFAULT, and an intent matches only if the filter
        // lists each of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        Intent cacheService = new Intent(this, AudioCacheService.class);
        // Starting the service as well as binding keeps it running after this activity unbinds.
        startService(new Intent(cacheService).setAction("com.example.music.AudioCache.action.START"));
        bindService(cacheService, connection, BIND_AUTO_CREATE);

        // A playlist already held is shown at once; otherwise the manager's reply broadcast drives
        // Receiver.
        if (AudioService.getPlaylist() != null)
            showPlaylist();
        else
            startService(Audio566343_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        // Clearing this first makes any info read still on the thread pool drop its result.
        infoPending = false;
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress dialog shown while track info is read.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // When the flag is false this falls through to the default, which returns null, so no info
        // dialog appears.
        if (id == 2 && infoDialogRequested) {
            Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(d -> infoDialogRequested = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Gives the manager the playlist's own details and expands its tracks from the resources. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander details = new Playlist.PlaylistExpander(getString(R.string.playlist_id),
                getString(R.string.playlist_title));
        details.author = getString(R.string.playlist_author);
        details.description = getString(R.string.playlist_description);
        details.artwork = getString(R.string.playlist_artwork);
        details.category = getString(R.string.playlist_category);
        // The playlist's details are set on the manager before the expand request is sent.
        Audio566343_PlaylistManager.setLoadedPlaylist(details.build());

        Intent expand = new Intent(Audio566343_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                Audio566343_PlaylistManager.class);
        expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // Asks the manager to write the expanded playlist to PLAYLIST_FILE, the file onCreate's
        // load intent names.
        expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    /**
     * Requires AudioService to hold a playlist; reached from onCreate or from a LOADED or EXPANDED
     * broadcast.
     */
    private void showPlaylist() {
        Playlist playlist = AudioService.getPlaylist();
        tracks = playlist.tracks;
        adapter.notifyDataSetChanged();
        status.setText(playlist.title);
        // Artwork is loaded only when the playlist names one.
        if (!TextUtils.isEmpty(playlist.artwork))
            Glide.with(this).load(playlist.artwork).into(artwork);
    }

    private void showInfo(AudioItem item) {
        // The progress dialog goes up first; each result path removes dialog 3.
        showDialog(3);
        infoPending = true;
        // Without a bound cache or a downloaded file there is nothing to read, so only the item's
        // own title and description are shown.
        if (cache == null || !cache.isDownloaded(item.file)) {
            runOnUiThread(new ShowPlainInfo(this, item));
            return;
        }
        String path = cache.getFilePath(item.file);
        TrackInfoCallback callback = new TrackInfoHandler(this, item);
        // Reading the file's tags runs off the main thread; the result is sent back to it.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Runnable result;
            try {
                TrackInfo info = TrackInfo.read(path);
                result = () -> callback.onTrackInfo(info);
            } catch (Exception e) {
                // Any failure while reading, not only I/O, ends in the error toast.
                result = new ShowInfoError(this);
            }
            // A final copy is needed because result is assigned in two branches and the lambda
            // below captures it.
            Runnable pendingResult = result;
            // A request that has ended (the screen closed) shows nothing.
            runOnUiThread(() -> {
                if (infoPending)
                    pendingResult.run();
            });
        });
    }

    /** Plays the loaded track, or shows why it could not be loaded. */
    void playTrack(AudioItem item, LoadResult result) {
        // A load without a player keeps the current track playing and shows the stored error
        // message.
        if (result.player == null) {
            status.setText(loadErrorMessage);
            return;
        }
        // The previous player is released before the new one takes its place, so only one plays.
        if (player != null)
            player.release();
        player = result.player;
        player.start();
        status.setText(item.title);
    }

    /** Puts the info fields that aren't empty together, a line each, as the info dialog's text. */
    void buildInfoText() {
        // labels[i] names values[i]; for example, with only title and artist set the text is
        // labels[0] and the title on one line, labels[1] and the artist on the next.
        String[] labels = getResources().getStringArray(R.array.info_labels);
        String[] values = { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription };
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (!TextUtils.isEmpty(values[i]))
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
        }
        // Trimming drops the newline after the last line.
        infoText = text.toString().trim();
    }

    private final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // NOT_LOADED and ERROR are tested before the prefix check, which would otherwise catch
            // them as well.
            if ((PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action))
                expandPlaylist();
            else if ((PLAYLIST_BROADCAST + "ERROR").equals(action))
                status.setText(getString(R.string.playlist_error, intent.getStringExtra(EXTRA_PREFIX + "STATUS")));
            else if (action.startsWith(PLAYLIST_BROADCAST))
                showPlaylist();
            else
                adapter.notifyDataSetChanged();
        }
    }

    private final class Connection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((LocalBinder<AudioCacheService>) binder).getService();
            // Points the service at this screen's cache file before the rows are redrawn with its
            // download states.
            cache.setCurrentFilename(CACHE_FILE, true);
            // Rebinding enables each row's download button now that a cache is present.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView description;
        private final Button info;
        private final Button download;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            info = row.findViewById(R.id.info);
            download = row.findViewById(R.id.download);
        }

        void bind(AudioItem item) {
            title.setText(item.title);
            description.setText(item.description);
            // A tap loads the track through the cache, which may still be null, and plays it when
            // TrackLoadHandler reports the data.
            itemView.setOnClickListener(v -> TrackLoader.load(cache, item, new TrackLoadHandler(Audio566343.this, item)));
            info.setOnClickListener(v -> showInfo(item));
            // The download state is read at bind time and captured by the click handler; cache
            // broadcasts rebind the row when it changes.
            boolean downloaded = cache != null && cache.isDownloaded(item.file);
            download.setText(downloaded ? R.string.delete : R.string.download);
            // Download and delete stay disabled until the service is bound.
            download.setEnabled(cache != null);
            download.setOnClickListener(v -> {
                if (downloaded)
                    cache.deleteCachedFile(item.file);
                else
                    cache.download(item.file);
            });
        }
    }

    /**
     * Forwards TrackLoader's results to the activity: data plays the item, errors only store a
     * message.
     */
    static final class TrackLoadHandler
        implements TrackLoader.LoadCallback
    {
        final Audio566343 audio;
        final AudioItem audioItem;

        TrackLoadHandler(Audio566343 paramAudio, AudioItem paramAudioItem)
        {
            this.audio = paramAudio;
            this.audioItem = paramAudioItem;
        }

        @Override
        public final void onDataReady(LoadResult paramLoadResult)
        {
            this.audio.playTrack(this.audioItem, paramLoadResult);
        }

        @Override
        public final void onLoadError(String message, int code)
        {
            // Only codes -1 and -3 store the message in loadErrorMessage. Every other code is dropped
            // without effect.
            switch (code)
            {
            default: 
                return;
            case -1: 
            case -3: 
                this.audio.loadErrorMessage = message;
                return;
            }
        }
    }

    /**
     * Runs on the main thread, via showInfo's runOnUiThread, once the file's tags have been read.
     */
    static final class TrackInfoHandler
        implements TrackInfoCallback
    {
        final Audio566343 audio;
        final AudioItem audioItem;

        TrackInfoHandler(Audio566343 paramAudio, AudioItem paramAudioItem)
        {
            this.audio = paramAudio;
            this.audioItem = paramAudioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo paramTrackInfo)
        {
            // The progress dialog is removed and the request marked done before the fields are
            // filled.
            this.audio.removeDialog(3);
            this.audio.infoPending = false;
            this.audio.infoTitle = this.audioItem.title;
            // A null TrackInfo blanks artist, album and genre, so values from an earlier track never
            // carry over.
            if (paramTrackInfo != null)
            {
                this.audio.infoArtist = paramTrackInfo.artist;
                this.audio.infoAlbum = paramTrackInfo.album;
                this.audio.infoGenre = paramTrackInfo.genre;
            }
            else
            {
                this.audio.infoArtist = "";
                this.audio.infoAlbum = "";
                this.audio.infoGenre = "";
            }
            this.audio.infoComment = "";
            this.audio.infoDescription = this.audioItem.description;
            this.audio.buildInfoText();
            // The flag is set before showDialog(2), so it is already true when the dialog is built.
            this.audio.infoDialogRequested = true;
            // Removing the managed dialog makes showDialog build a new one with the new text
            // instead of reusing the old message.
            this.audio.removeDialog(2);
            this.audio.showDialog(2);
        }
    }

    /**
     * Info path for a track without a downloaded file: title and description only.
     */
    static final class ShowPlainInfo
        implements Runnable
    {
        final Audio566343 audio;
        final AudioItem audioItem;

        ShowPlainInfo(Audio566343 paramAudio, AudioItem paramAudioItem)
        {
            this.audio = paramAudio;
            this.audioItem = paramAudioItem;
        }

        @Override
        public final void run()
        {
            this.audio.removeDialog(3);
            this.audio.infoPending = false;
            // These fields match the null-TrackInfo case, but here dialog 2 is removed before the
            // fields are filled.
            this.audio.removeDialog(2);
            this.audio.infoTitle = this.audioItem.title;
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
            this.audio.infoComment = "";
            this.audio.infoDescription = this.audioItem.description;
            this.audio.buildInfoText();
            this.audio.infoDialogRequested = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * Dismisses the progress dialog and reports with a long toast that the track's info could not
     * be read.
     */
    static final class ShowInfoError
        implements Runnable
    {
        final Audio566343 audio;

        ShowInfoError(Audio566343 paramAudio)
        {
            this.audio = paramAudio;
        }

        @Override
        public final void run()
        {
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
