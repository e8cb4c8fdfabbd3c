package com.ralrorel.badbunny;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies the body of an HTTP answer into a file, in chunks, telling a listener how far it got.
 */
final class DownloadManager {

    interface DownloadListener {
        int getBufferSize();

        /**
         * Called after each chunk with the bytes written so far. Returning true stops the
         * download.
         */
        boolean onProgress(long progressBytes);

        /**
         * The content length of the answer, -1 when it is not known.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Fails with an IOException for an answer that is not 2xx or whose Content-Type is one of
     * unacceptableMimeTypes. A download stopped by the listener removes the partial file.
     */
    static void start(final String fromUri, final File toFile, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final DownloadListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
            }
            listener.setTotalBytes(connection.getContentLength());

            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                final byte[] buffer = new byte[listener.getBufferSize()];
                long progressBytes = 0;
                int filled = 0;
                while (!stopped) {
                    final int read = in.read(buffer, filled, buffer.length - filled);
                    if (read > 0) {
                        filled += read;
                    }
                    // A chunk ends when the buffer is full or the body is.
                    if (filled == buffer.length || (read < 0 && filled > 0)) {
                        out.write(buffer, 0, filled);
                        progressBytes += filled;
                        filled = 0;
                        stopped = listener.onProgress(progressBytes);
                    }
                    if (read < 0) {
                        break;
                    }
                }
            }
            if (stopped) {
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
