/*
 * Streams a URL's body into a file after checking the HTTP status code and content type, calling
 * the listener as bytes arrive. Progress is reported once at least getProgressStep bytes have
 * arrived since the last report, and once more at the end; a true return from onProgress stops the
 * loop. The finally block deletes the file whenever the transfer did not complete, including when
 * an exception is thrown.
 */
package com.RALREZA.music;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Copies what a URI (http, https or file) answers into a file, reporting progress to a listener
 * that may stop the transfer.
 */
final class Downloader {

    interface TransferListener {
        /** How many bytes to load between two onProgress calls. */
        int getProgressStep();

        /** Returns true to stop the transfer. */
        boolean onProgress(long loadedBytes);

        void setTotalBytes(long total);
    }

    private Downloader() {
    }

    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
            TransferListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            // Any status of 400 or above fails the download before a byte is written.
            if (http.getResponseCode() >= 400)
                throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri);
        }
        String contentType = connection.getContentType();
        if (contentType != null && unacceptableMimeTypes != null) {
            // Parameters after the semicolon are ignored: "audio/mpeg; charset=x" is checked as
            // "audio/mpeg".
            String mimeType = contentType.split(";")[0].trim();
            if (unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
        }
        // getContentLengthLong returns -1 when the server sends no length, so the listener may
        // receive -1.
        listener.setTotalBytes(connection.getContentLengthLong());

        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long loaded = 0;
            long nextReport = listener.getProgressStep();
            boolean stopped = false;
            int count;
            while (!stopped && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                loaded += count;
                // Example with a step of 10000: reads of 8192 give 8192 (no report), then 16384
                // (report, next at 26384).
                if (loaded >= nextReport) {
                    nextReport = loaded + listener.getProgressStep();
                    stopped = listener.onProgress(loaded);
                }
            }
            // The final call reports the full count and can still stop the transfer, which deletes
            // the file.
            complete = !stopped && !listener.onProgress(loaded);
        } finally {
            // A stopped or failed transfer leaves no partial file behind.
            if (!complete)
                file.delete();
        }
    }
}
