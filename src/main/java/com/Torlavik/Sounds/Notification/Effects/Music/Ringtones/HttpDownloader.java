/*
 * Streams one HTTP GET into a file, reporting progress through a caller's listener that also sets
 * the buffer size and can stop the copy. The response status and content type are checked before
 * the file is opened, so a rejected response never creates or truncates it. Copying then runs
 * chunk by chunk, and an I/O failure or a stop deletes what was written; the connection is closed
 * on every path.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class HttpDownloader {
    interface ProgressListener {
        int getBufferSize();

        /**
         * Called after each chunk with the bytes so far; true stops the download.
         */
        boolean onProgress(long currentBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * GETs fromUri into file. An error status or a content type in unacceptableMimeTypes fails with
     * an IOException that says why; a stopped or failed download leaves no partial file.
     */
    static void download(String fromUri, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header has to be set before it.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and case is folded, so "Audio/MPEG; charset=x" is looked
                // up as "audio/mpeg"; the collection must hold lowercase bare types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // getContentLengthLong gives -1 when the server sends no length, so the listener must
            // handle an unknown total.
            listener.setTotalBytes(connection.getContentLengthLong());
            File parent = file.getParentFile();
            if (parent != null) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[listener.getBufferSize()];
                long total = 0;
                // stopped is tested before read, so once the listener asks to stop no further
                // chunk is read; the loop also ends at end of stream.
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    stopped = listener.onProgress(total);
                }
            } catch (IOException e) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                throw e;
            }
            if (stopped) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
