package com.RALREZA.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AudioScreenTest extends MusicTestBase {

    private ActivityController<Audio566343> launch() throws Exception {
        cacheService();
        ActivityController<Audio566343> screen = Robolectric.buildActivity(Audio566343.class).setup();
        runStartedServices();
        return screen;
    }

    private static String rowTitle(Audio566343 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.tracks);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void startListsTheResourceTracksAndLaterLoadsThemFromTheFile() throws Exception {
        ActivityController<Audio566343> first = launch();
        RecyclerView list = first.get().findViewById(R.id.tracks);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("First track", rowTitle(first.get(), 0));
        assertTrue(app.getFileStreamPath(Audio566343.PLAYLIST_FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio566343_PlaylistManager.readStatus(app));
        first.destroy();

        AudioService.onPlaylistLoaded(null);
        ActivityController<Audio566343> second = launch();
        assertEquals(PlaylistStatus.FRESH, Audio566343_PlaylistManager.readStatus(app));
        assertEquals("Second track", rowTitle(second.get(), 1));
    }
}
