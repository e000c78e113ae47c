/*
 * An IntentService that downloads one URI per queued intent into a file path on its worker thread
 * and reports by local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED.
 * onHandleIntent reads the extras and calls downloadFile, which holds a Wi-Fi lock around
 * Downloader.download and hands it a ProgressBroadcaster. CANCEL intents are acted on in
 * onStartCommand on the main thread, before queuing, by setting the volatile cancelled flags of
 * the service and the current listener. The per-request sourceUrl and timestamp let a cancel match
 * the running download, and onCreate must set broadcastManager before anything broadcasts.
 */
package com.RALREZA.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Helper method to download file at <code>fromUri</code> into <code>toPath</code>
     *
     * @param fromUri string representation of the uri from which to download the file
     * @param toPath destination path where to write the file, or a directory to place it in. Null returns null.
     * @param acceptHeader accept header to use in http/https requests. Set null to send no accept header.
     * @param unacceptableMimeTypes mime-types that should not be downloaded. Useful for example to only download images and nothing else.
     * @param overwritePrevious whether to overwrite an existing file of same name
     * @return the downloaded file, or null on error
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwritePrevious, Intent sendWithIntent) {

        // Returns null without broadcasting; onHandleIntent already sends ERROR for these cases
        // before it gets here.
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        // An existing directory gets a name guessed from the URI alone, with no content
        // disposition or mime type; the IllegalArgumentException is thrown outside the try and is
        // not caught here.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }

        File file = toFile;
        
        WifiManager.WifiLock lock = null;

        try {
            // An existing file is returned before the lock or DOWNLOADING broadcast, and
            // onHandleIntent then reports it as DOWNLOADED.
            if (!overwritePrevious && file.exists()) {
                return file; // everything ok :)
            }

            WifiManager mWifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            lock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (lock != null) {
                // Without reference counting, one release frees the lock however often it was
                // acquired. If acquire throws UnsupportedOperationException, the failure is logged
                // and the download runs without the lock.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            String path = file.getAbsolutePath();

            // broadcast
            Intent intent = new Intent();
            intent.setAction("com.example.music.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The caller's extras go in first, so FROM_URI and TO_PATH put after them replace any
            // values under the same keys.
            if (sendWithIntent != null)
                intent.putExtras(sendWithIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(intent);
                
            // A new listener is made for each download and kept in a field, so that onStartCommand
            // and onDestroy can set its cancelled flag from the main thread.
            progressListener = new ProgressBroadcaster(fromUri, new Intent(sendWithIntent));
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

        } catch (IOException ex) {
            // The error is logged and broadcast with the exception message, and null is returned,
            // so onHandleIntent sends no DOWNLOADED for this request.
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), sendWithIntent);
            return null;

        } finally {
            // Also runs on the early return above, where lock is still null.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        
        return file;
    }
    
    /**
     * sourceUrl may be passed in as null when a cancel-all arrives before any download has run.
     */
    private void broadcastCancelled(String fromUri, Intent sendWithIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sendWithIntent != null && sendWithIntent.getExtras() != null)
            intent.putExtras(sendWithIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String fromUri, String errorMessage, Intent sendWithIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sendWithIntent != null && sendWithIntent.getExtras() != null)
            intent.putExtras(sendWithIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * cancelled is written on the main thread and read on the worker, hence volatile. sourceUrl
     * and timestamp describe the current request and keep the last request's values after it ends.
     */
    private volatile boolean cancelled;
    private volatile String sourceUrl;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;

    /**
     * Holds the listener of the latest download and is not cleared afterwards.
     */
    ProgressBroadcaster progressListener;
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Both flags are set so that a download still running on the worker sees the stop through
        // onProgress.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
        
    }

    /**
     * Runs on the worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL is acted on in onStartCommand. Its queued copy must not be taken for a download
        // without parameters, whose ERROR would override the CANCELLED result.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // A cancel of an earlier request does not carry over to this one.
        cancelled = false;
        sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
        // A timestamp of 0 means none and turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwritePrevious = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUrl == null || toPath == null) {
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(sourceUrl, toPath, acceptHeader, unacceptableMimeTypes, overwritePrevious, intent);
        
        // A cancel takes precedence, so a file that did finish is still reported as CANCELLED
        // rather than DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(sourceUrl, intent);
            return;
        }
        
        // A null file with no cancel means downloadFile already broadcast ERROR, or returned early
        // on null parameters.
        if (file != null) {
            String filePath = file.getAbsolutePath();

            // broadcast
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUrl);
            broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Called on the main thread before the intent is queued, so a cancel can act while the worker
     * is busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // The cancel is rejected only if both timestamps are non-zero and the cancel is
                // older. For example, with a current timestamp of 200, a cancel at 150 is ignored,
                // while one at 0 or 250 passes.
                boolean tsOK = !(ts != 0 && timestamp != 0 && ts < timestamp);
                // A null URL cancels whatever is running. An empty URL matches nothing, and any
                // other URL must equal sourceUrl.
                if (url == null || (url.length() > 0 && url.equals(sourceUrl) && tsOK)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // CANCELLED goes out at once; a second one may follow from onHandleIntent when
                    // the running download returns.
                    broadcastCancelled(sourceUrl, intent);
                    // Only a cancel of everything also drops the queued requests.
                    if (url == null)
                        stopSelf();
                }
            }
        }
        // Every intent is queued, CANCEL included, and onHandleIntent then skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passed to Downloader as its progress callback; its cancelled flag is set from the main
     * thread.
     */
    private final class ProgressBroadcaster implements Downloader.TransferListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressBroadcaster(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressStep() {
            // The step is 5% of the total, but at least 2 MiB. For example, 100 MiB gives 5 MiB,
            // while 10 MiB or an unknown total of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        /**
         * Progress is broadcast only until a cancel, and the flag is returned to Downloader on
         * each call.
         */
        @Override
        public final boolean onProgress(long loadedBytes) {
            // broadcast
            if (!cancelled)
                FileDownloader.this.broadcastProgress(fromUri, loadedBytes, totalBytes, originalIntent);
                
            return cancelled;
        }

        /**
         * totalBytes stays 0 until this is called, and PROGRESS broadcasts carry that value.
         */
        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

    }
    /**
     * originalIntent is the listener's copy of the request, so its extras, such as the caller's
     * own keys, ride along with every progress broadcast.
     */
    private void broadcastProgress(String fromUri, long loadedBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, loadedBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These are private, so senders and receivers elsewhere must use the same literal strings.
     */
    private final static String EXTRA_FROM_URI = "com.example.music.extra.FROM_URI";
    private final static String EXTRA_TIMESTAMP = "com.example.music.extra.TIMESTAMP";
    private final static String EXTRA_TO_PATH = "com.example.music.extra.TO_PATH";
    private final static String EXTRA_ACCEPT_HEADER = "com.example.music.extra.ACCEPT_HEADER";
    private final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.music.extra.UNACCEPTABLE_MIME_TYPES";
    private final static String EXTRA_OVERWRITE = "com.example.music.extra.OVERWRITE";
    
    private final static String EXTRA_ERROR_MESSAGE = "com.example.music.extra.ERROR_MESSAGE";
    
    private final static String EXTRA_PROGRESS_BYTES = "com.example.music.extra.PROGRESS_BYTES";
    private final static String EXTRA_TOTAL_BYTES = "com.example.music.extra.TOTAL_BYTES";
    
    private final static String ACTION_CANCEL = "com.example.music.FileDownloader.action.CANCEL";
    
    /**
     * The DOWNLOADING action has no constant here and is written inline in downloadFile.
     */
    private final static String BROADCAST_DOWNLOADED = "com.example.music.FileDownloader.broadcast.DOWNLOADED";
    private final static String BROADCAST_ERROR = "com.example.music.FileDownloader.broadcast.ERROR";
    private final static String BROADCAST_PROGRESS = "com.example.music.FileDownloader.broadcast.PROGRESS";
    private final static String BROADCAST_CANCELLED = "com.example.music.FileDownloader.broadcast.CANCELLED";
    
}
