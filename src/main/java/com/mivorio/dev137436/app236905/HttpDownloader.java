package com.mivorio.dev137436.app236905;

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
 * The HTTP side of FileDownloader and YouTubeService, over HttpURLConnection.
 */
final class HttpDownloader {
    interface DownloadCallback {
        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long readBytes);

        int getReportThreshold();

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Opens and connects a GET request that follows redirects. The user agent is sent only when
     * not null. An HTTP error status throws an IOException naming it.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setInstanceFollowRedirects(true);
        connection.connect();
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    /**
     * True when the response's content type, without its parameters, is in the list.
     */
    static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return mimeTypes.contains(contentType.trim().toLowerCase(Locale.US));
    }

    /**
     * Streams the body into the file, reporting progress each time another threshold of bytes
     * has arrived and once at the end. A callback that asks to stop leaves no partial file.
     */
    static void download(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        callback.setTotalBytes(connection.getContentLength());
        File folder = file.getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        boolean stopped = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            long readBytes = 0;
            long nextReport = callback.getReportThreshold();
            int count;
            while (!stopped && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                readBytes += count;
                if (readBytes >= nextReport) {
                    stopped = callback.onProgress(readBytes);
                    nextReport = readBytes + callback.getReportThreshold();
                }
            }
            if (!stopped) {
                stopped = callback.onProgress(readBytes);
            }
        } finally {
            connection.disconnect();
        }
        if (stopped) {
            file.delete();
        }
    }
}
