/*
 * Tests a download service under Robolectric by serving bytes from a local server, handing the
 * service request intents and checking, in order, the broadcasts it sends back. Every test listens
 * for the same five broadcast actions. The download helper turns each recorded broadcast into its
 * action suffix, so one sequence compares the whole event flow. The tests cover progress
 * reporting, the overwrite choice, error paths and cancelling.
 */
package com.RALREZA.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FileDownloaderTest extends MusicTestBase {

    /**
     * Each broadcast action is this prefix plus an event name; download strips the prefix when
     * listing events.
     */
    private static final String BROADCAST = "com.example.music.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.music.extra.";

    /**
     * Filled by record() and shared by every download in a test, so download clears it first and
     * index lookups refer to the latest call only.
     */
    private List<Intent> events;

    @Before
    public void listen() {
        events = record(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED", BROADCAST + "ERROR",
                BROADCAST + "CANCELLED");
    }

    /**
     * Builds a fresh service created with the request, handles it, then calls idle() before
     * reading events so the broadcasts sent while handling are counted.
     */
    private List<String> download(Intent request) {
        events.clear();
        handle(Robolectric.buildService(FileDownloader.class, request).create().get(), request);
        idle();
        List<String> names = new ArrayList<>();
        for (Intent event : events)
            names.add(event.getAction().substring(BROADCAST.length()));
        return names;
    }

    private Intent request(String url, String toPath) {
        return new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", toPath);
    }

    @Test
    public void downloadsIntoADirectoryUnderTheGuessedNameReportingProgressEachStep() throws Exception {
        // 5 * 1024 * 1024 = 5,242,880 bytes, a size that yields three PROGRESS events in the
        // asserted sequence.
        int size = 5 * 1024 * 1024;
        String url = serve("/tunes/tune.mp3", "audio/mpeg", new byte[size]);
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"),
                download(request(url, app.getFilesDir().getPath()).putExtra("tag", "kept")));
        File file = new File(app.getFilesDir(), "tune.mp3");
        assertEquals(size, file.length());
        // Index 0 is DOWNLOADING and 1 to 3 are PROGRESS, so index 3 is the last progress report,
        // which must cover the whole size.
        assertEquals(size, events.get(3).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(size, events.get(3).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // The target was a directory, so the reported path ends in the last URL segment, tune.mp3.
        assertEquals(file.getPath(), events.get(4).getStringExtra(EXTRA + "TO_PATH"));
        // The unrelated tag extra must come back on the DOWNLOADED broadcast.
        assertEquals("kept", events.get(4).getStringExtra("tag"));
    }

    @Test
    public void anExistingFileIsKeptUnlessOverwriteIsAllowed() throws Exception {
        String url = serve("/new.mp3", "audio/mpeg", "new".getBytes());
        File file = new File(app.getFilesDir(), "old.mp3");
        Files.write(file.toPath(), "old".getBytes());
        // With OVERWRITE false and the file present, only DOWNLOADED is sent and the old contents
        // stay.
        assertEquals(List.of("DOWNLOADED"), download(request(url, file.getPath()).putExtra(EXTRA + "OVERWRITE", false)));
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        // Without the extra the same request overwrites, so overwriting is the default.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), download(request(url, file.getPath())));
        assertEquals("new", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void missingParametersAndHttpErrorsEndInError() throws Exception {
        File file = new File(app.getFilesDir(), "missing.mp3");
        String url = "http://127.0.0.1:" + server().getAddress().getPort() + "/missing.mp3";
        // A null URL or null path fails at once, before any DOWNLOADING.
        assertEquals(List.of("ERROR"), download(request(null, file.getPath())));
        assertEquals(List.of("ERROR"), download(request(url, null)));
        assertEquals(app.getString(R.string.error_invalid_parameters), events.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // Nothing is served at this path, so the failure comes after DOWNLOADING and leaves no
        // file.
        assertEquals(List.of("DOWNLOADING", "ERROR"), download(request(url, file.getPath())));
        assertFalse(file.exists());
    }

    @Test
    public void aCancelOfOneDownloadKeepsTheQueueAndACancelOfAllNeedsNoExtras() throws Exception {
        String url = serve("/one.mp3", "audio/mpeg", "one".getBytes());
        // One service instance is reused so the cancel acts on the same queue as the later
        // requests.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        handle(downloader, request(url, new File(app.getFilesDir(), "one.mp3").getPath()));
        idle();
        events.clear();
        Intent cancel = new Intent("com.example.music.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // Cancelling by URL still lets the next request for that URL run fully after CANCELLED.
        downloader.onStartCommand(new Intent(cancel).putExtra(EXTRA + "FROM_URI", url), 0, 2);
        handle(downloader, request(url, new File(app.getFilesDir(), "two.mp3").getPath()));
        idle();
        assertEquals(List.of(BROADCAST + "CANCELLED", BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED"),
                events.stream().map(Intent::getAction).toList());

        events.clear();
        // A cancel with no extras still yields one CANCELLED, which carries the earlier URL.
        downloader.onStartCommand(cancel, 0, 3);
        handle(downloader, cancel);
        idle();
        assertEquals(List.of(BROADCAST + "CANCELLED"), events.stream().map(Intent::getAction).toList());
        assertEquals(url, events.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}
