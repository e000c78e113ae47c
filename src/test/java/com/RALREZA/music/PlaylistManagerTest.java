/*
 * Tests the playlist manager by passing action intents straight to its intent handler, then idling
 * the looper and reading the status the manager stored. A receiver is registered before every
 * test, so each assertion can check the name of the latest broadcast once the prefix and
 * "broadcast." are stripped. expand puts a playlist in place as the loaded one and passes the
 * sample resource arrays, optionally asking for a save. The cases cover an expand, save and load
 * round trip, loads that fail in different ways, saving with and without a playlist, cancelling,
 * and how stored statuses map to the three status queries.
 */
package com.RALREZA.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistManagerTest extends MusicTestBase {

    private static final String PREFIX = Audio566343_PlaylistManager.getActionPrefix();
    /**
     * Extra keys must match exactly the names the manager reads; only the action prefix is taken
     * from the manager.
     */
    private static final String EXTRA = "com.example.music.PlaylistManager.extra.";

    private Audio566343_PlaylistManager manager;
    private List<Intent> broadcasts;

    @Before
    public void startManager() {
        // One instance per test receives every intent, so state such as a cancel carries over to
        // later intents in the same test.
        manager = Robolectric.buildService(Audio566343_PlaylistManager.class).create().get();
        // Registered before any action runs, so index 0 holds the first broadcast of the test.
        broadcasts = record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    private Intent action(String name) {
        // An explicit intent with no data URI, aimed at the manager.
        return new Intent(PREFIX + "action." + name, null, app, Audio566343_PlaylistManager.class);
    }

    private PlaylistStatus run(Intent intent) {
        handle(manager, intent);
        idle();
        // The result comes from the status the manager persisted, not from any return value of the
        // handler.
        return Audio566343_PlaylistManager.readStatus(app);
    }

    private Intent lastBroadcast() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String lastBroadcastName() {
        // For example, PREFIX + "broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED". This throws if
        // nothing has been recorded yet.
        return lastBroadcast().getAction().substring(PREFIX.length() + "broadcast.".length());
    }

    /** An EXPAND of the sample arrays, saved to filename when there is one. */
    private Intent expand(String filename) {
        Playlist.PlaylistExpander details = new Playlist.PlaylistExpander("sample", "Samples");
        details.author = "An author";
        // Expanding needs a loaded playlist, as expandWithoutALoadedPlaylistFails shows; this one
        // has the id "sample".
        Audio566343_PlaylistManager.setLoadedPlaylist(details.build());
        // SAVE_AFTER_EXPANDING is true only when a filename is given, so expand(null) stops at the
        // EXPANDED status.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (AudioItem item : playlist.tracks)
            tracks.add(item.file + " " + item.title + " " + item.description + " " + item.trackType);
        return tracks;
    }

    @Test
    public void expandBuildsTheTracksInArrayOrderAndSavesThemForALaterLoad() {
        assertEquals(PlaylistStatus.SAVED, run(expand("list")));
        assertEquals("PLAYLIST_SAVED", lastBroadcastName());
        assertEquals("sample", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = AudioService.getPlaylist();
        assertSame(expanded, Audio566343_PlaylistManager.getLoadedPlaylist());
        // Assumes the titles array has exactly three entries, and checks them in array order.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)),
                Arrays.asList(expanded.tracks.get(0).title, expanded.tracks.get(1).title, expanded.tracks.get(2).title));

        // Clears the service's playlist, so the playlist checked next can only come from the saved
        // file.
        AudioService.onPlaylistLoaded(null);
        assertEquals(PlaylistStatus.FRESH, run(Audio566343_PlaylistManager.createLoadIntent(app, "list")));
        assertEquals("PLAYLIST_LOADED", lastBroadcastName());
        assertEquals("sample", lastBroadcast().getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = AudioService.getPlaylist();
        assertSame(loaded, Audio566343_PlaylistManager.getLoadedPlaylist());
        assertEquals("An author", loaded.author);
        assertEquals(tracks(expanded), tracks(loaded));
    }

    @Test
    public void expandWithoutALoadedPlaylistFails() {
        assertEquals(PlaylistStatus.ERROR_EXPANDING, run(action("EXPAND")));
        assertEquals("ERROR", lastBroadcastName());
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        run(expand("list"));
        // A 5 ms wait makes the file older than the 1 ms maximum age, so the load reports STALE
        // and leaves the playlist unloaded.
        Thread.sleep(5);
        assertEquals(PlaylistStatus.STALE,
                run(Audio566343_PlaylistManager.createLoadIntent(app, "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcastName());

        assertEquals(PlaylistStatus.NOT_FOUND, run(Audio566343_PlaylistManager.createLoadIntent(app, "missing")));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcastName());

        // Mode 0 is a private file. These three bytes are not a saved playlist, so the load
        // reports ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("broken", 0)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, run(Audio566343_PlaylistManager.createLoadIntent(app, "broken")));

        // Clearing the list makes the next last broadcast come only from the empty-name load,
        // which sends ERROR. The stale and missing cases sent PLAYLIST_NOT_LOADED.
        broadcasts.clear();
        assertEquals(PlaylistStatus.ERROR_LOADING, run(Audio566343_PlaylistManager.createLoadIntent(app, "")));
        assertEquals("ERROR", lastBroadcastName());
    }

    @Test
    public void saveWritesTheLoadedPlaylistOrFailsWithoutOne() {
        // The base setup cleared the loaded playlist, so this first save has nothing to write.
        assertEquals(PlaylistStatus.ERROR_SAVING, run(action("SAVE").putExtra(EXTRA + "FILENAME", "list")));
        assertEquals("ERROR", lastBroadcastName());

        assertEquals(PlaylistStatus.EXPANDED, run(expand(null)));
        assertEquals(PlaylistStatus.SAVED, run(action("SAVE").putExtra(EXTRA + "FILENAME", "list")));
        assertEquals("PLAYLIST_SAVED", lastBroadcastName());
        assertTrue(app.getFileStreamPath("list").exists());
    }

    @Test
    public void cancelMakesLaterWorkReportCancelled() {
        // The cancel goes through onStartCommand rather than the handler. After it, the load and
        // the expand that follow both report a cancelled status.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, run(Audio566343_PlaylistManager.createLoadIntent(app, "list")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, run(expand("list")));
        assertEquals("ERROR", lastBroadcastName());
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        String[] statuses = { "LOADING", "EXPANDING", "SAVING", "FRESH" };
        // Expected answers by stored status: EXPANDING makes all three queries true, SAVING makes
        // only isBusy true, and FRESH makes none true.
        String[] expected = { "loading", "loading busy expanding", "busy", "" };
        for (int i = 0; i < statuses.length; i++) {
            // commit writes synchronously, so the queries read the new value straight away.
            app.getSharedPreferences("com.example.music.Audio566343.PlaylistManager", 0).edit()
                    .putString("STATUS", statuses[i]).commit();
            String answers = (Audio566343_PlaylistManager.isLoading(app) ? "loading " : "")
                    + (Audio566343_PlaylistManager.isBusy(app) ? "busy " : "")
                    + (Audio566343_PlaylistManager.isExpanding(app) ? "expanding" : "");
            // The status name is the assertion message, so a failure shows which case broke.
            assertEquals(statuses[i], expected[i], answers.trim());
        }
    }
}
