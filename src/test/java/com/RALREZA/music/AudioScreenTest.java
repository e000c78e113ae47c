package com.RALREZA.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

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

    private static View row(Audio566343 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.tracks);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String status(Audio566343 screen) {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    private String track(int position) {
        return app.getResources().getStringArray(R.array.playlist_files)[position];
    }

    /** Marks a track downloaded at a file of its own. */
    private String downloaded(int position) {
        String path = new File(app.getFilesDir(), "track" + position + ".mp3").getAbsolutePath();
        cacheService().cacheMap.setPath(track(position), path);
        cacheService().setItemFlag(track(position), true);
        return path;
    }

    @Test
    public void tappingARowPlaysTheCachedFileAndAFailedSourceShowsItsError() throws Exception {
        Audio566343 screen = launch().get();
        // Only the cached file can be played, as a device's decoder would answer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded(0)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        row(screen, 0).performClick();
        waitUntil(() -> status(screen).equals("First track"));

        row(screen, 1).performClick();
        waitUntil(() -> screen.loadErrorMessage != null && status(screen).equals(screen.loadErrorMessage));
    }

    @Test
    public void infoShowsTagsOfACachedTrackTitleAndDescriptionOfAnotherAndAToastOnFailure() throws Exception {
        Audio566343 screen = launch().get();
        String path = downloaded(0);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "A genre");
        row(screen, 0).findViewById(R.id.info).performClick();
        waitUntil(() -> screen.infoDialogRequested);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title: First track\nArtist: An artist\nAlbum: An album\nGenre: A genre\nDescription: The first sample track",
                shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        idle();
        assertFalse(screen.infoDialogRequested);

        row(screen, 1).findViewById(R.id.info).performClick();
        idle();
        assertEquals("Title: Second track\nDescription: The second sample track",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(downloaded(2)), new IllegalArgumentException());
        RecyclerView list = screen.findViewById(R.id.tracks);
        list.scrollToPosition(2);
        idle();
        row(screen, 2).findViewById(R.id.info).performClick();
        waitUntil(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void playlistOf(String file, String artwork) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("web", "A web playlist");
        expander.artwork = artwork;
        AudioService.onPlaylistLoaded(expander.expand(new String[] { file }, new String[] { "A track" },
                new String[] { "" }, new String[] { "audio" }).build());
    }

    @Test
    public void aRowDownloadsItsTrackIntoTheCacheAndDeletesIt() throws Exception {
        String url = serve("/track.mp3", "audio/mpeg", new byte[1000]);
        playlistOf(url, "");
        Audio566343 screen = launch().get();
        Button button = row(screen, 0).findViewById(R.id.download);
        assertEquals("Download", button.getText().toString());
        button.performClick();
        runStartedServices();
        File file = new File(cacheService().getFilePath(url));
        assertEquals(1000, file.length());
        assertEquals("Delete", button.getText().toString());

        button.performClick();
        waitUntil(() -> !file.exists() && "Download".equals(button.getText().toString()));
    }

    @Test
    public void artworkFromTheWebIsShownInArgb8888AndSizedByItsWidth() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        playlistOf("https://example.com/a.mp3", serve("/art.jpg", "image/jpeg", jpeg.toByteArray()));
        Audio566343 screen = launch().get();
        ImageView artwork = screen.findViewById(R.id.artwork);
        waitUntil(() -> artwork.getDrawable() instanceof GlideBitmapDrawable);
        assertEquals(Bitmap.Config.ARGB_8888, ((GlideBitmapDrawable) artwork.getDrawable()).getBitmap().getConfig());
        // The width is the screen's; the height follows the image's ratio.
        waitUntil(() -> artwork.getHeight() == artwork.getWidth() / 2);
    }

    @Test
    public void closingTheScreenLetsGoOfTheListsAdapter() throws Exception {
        ActivityController<Audio566343> screen = launch();
        RecyclerView list = screen.get().findViewById(R.id.tracks);
        screen.destroy();
        assertNull(list.getAdapter());
    }
}
