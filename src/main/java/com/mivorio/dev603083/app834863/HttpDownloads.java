package com.mivorio.dev603083.app834863;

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
 * HTTP helpers for FileDownloader and the app's other fetches: opening a connection, checking its
 * content type and copying its body to a file with progress reports.
 */
public final class HttpDownloads {
    /**
     * Progress of downloadToFile: the total is set first, then onProgress is called every
     * getChunkSize() bytes and at the end; a true result stops the transfer.
     */
    public interface DownloadCallback {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    private HttpDownloads() {
    }

    /** Opens url with the given Accept header (and User-Agent, when not null) and timeouts in ms. */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /** True when the response's media type (parameters left out) is one of mimeTypes. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        return mimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the response body to file. A status outside 2xx throws an IOException with the
     * status; a stop asked for by the callback returns normally, leaving the file partly written.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        try {
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            callback.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextReport = callback.getChunkSize();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= nextReport) {
                        if (callback.onProgress(bytes)) {
                            return;
                        }
                        nextReport = bytes + callback.getChunkSize();
                    }
                }
                callback.onProgress(bytes);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
