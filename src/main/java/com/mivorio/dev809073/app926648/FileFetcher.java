/*
 * Downloads a URL into a file over HTTP. It follows up to five redirects, rejects answers other
 * than 200 and listed content types, and reports progress to a listener that can stop it. fetch
 * opens each connection through open and streams the body into a sibling .part file, which it
 * renames onto the target only when the whole body arrived. The listener gets the total size
 * first, then onProgress roughly every getChunkSize bytes.
 */
package com.mivorio.dev809073.app926648;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public final class FileFetcher {

    public interface ProgressListener {
        /**
         * Bytes between two onProgress calls.
         */
        int getChunkSize();

        /**
         * @return true to stop the fetch
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Writes to a ".part" file that replaces the target once complete, so the target only ever
     * holds a whole file. A fetch stopped by the listener returns without a target. Throws for an
     * answer other than 200 or a Content-Type in unacceptableMimeTypes.
     */
    static void fetch(String fromUri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = open(new URL(fromUri), acceptHeader);
        // HttpURLConnection follows redirects only within one protocol, so http <-> https hops
        // come back here.
        for (int i = 0; i < 5 && connection.getResponseCode() / 100 == 3; i++) {
            // A relative Location such as /a.mp3 keeps the current scheme and host; if the answer
            // is still 3xx after five hops, the 200 check below throws.
            URL location = new URL(connection.getURL(), connection.getHeaderField("Location"));
            connection.disconnect();
            connection = open(location, acceptHeader);
        }
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters after ';' and letter case are dropped, so "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg"; the collection's entries must be lowercase to match.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(fromUri + ": unacceptable content type " + type);
            }
            // getContentLength gives -1 when the server sends no length, so the listener must
            // accept an unknown total.
            listener.setTotalBytes(connection.getContentLength());
            File part = new File(target.getPath() + ".part");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            boolean stopped = false;
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // With a chunk size of 65536 and full 8192-byte reads, onProgress sees 65536,
                    // 131072 and so on; a true answer ends the loop after the current write.
                    if (bytes - reported >= listener.getChunkSize()) {
                        reported = bytes;
                        stopped = listener.onProgress(bytes);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            if (stopped) {
                part.delete();
            } else if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(URL url, String acceptHeader) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        return connection;
    }
}
