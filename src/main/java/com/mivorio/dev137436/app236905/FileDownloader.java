/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the request extras and calls downloadFile, which resolves
 * the target file, holds a Wi-Fi lock, opens the connection through HttpDownloader and streams the
 * body while a ProgressListener broadcasts progress. Cancel intents are caught in onStartCommand
 * on the main thread, before they would queue behind a running job. There they set volatile flags
 * that the worker and the listener read. Every broadcast starts from a copy of the request's
 * extras, so receivers can tell which request it belongs to.
 */
package com.mivorio.dev137436.app236905;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * A cancel names its job with the FROM_URI and TIMESTAMP extras; a cancel without FROM_URI
     * stops whatever is running.
     */
    public static final String ACTION_CANCEL = 
        "com.mivorio.dev137436.app236905.FileDownloader.action.CANCEL";

    /**
     * These actions go out through LocalBroadcastManager, so only receivers in this app's process
     * get them.
     */
    private static final String BROADCAST_CANCELLED = 
        "com.mivorio.dev137436.app236905.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = 
        "com.mivorio.dev137436.app236905.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_DOWNLOADING = 
        "com.mivorio.dev137436.app236905.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = 
        "com.mivorio.dev137436.app236905.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = 
        "com.mivorio.dev137436.app236905.FileDownloader.broadcast.DOWNLOADED";
    private static final String EXTRA_FROM_URI = 
        "com.mivorio.dev137436.app236905.extra.FROM_URI";
    private static final String EXTRA_ERROR_MESSAGE = 
        "com.mivorio.dev137436.app236905.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = 
        "com.mivorio.dev137436.app236905.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = 
        "com.mivorio.dev137436.app236905.extra.TOTAL_BYTES";
    private static final String EXTRA_OVERWRITE = 
        "com.mivorio.dev137436.app236905.extra.OVERWRITE";
    private static final String EXTRA_TO_PATH = 
        "com.mivorio.dev137436.app236905.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = 
        "com.mivorio.dev137436.app236905.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = 
        "com.mivorio.dev137436.app236905.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * When the request was made; onStartCommand compares it with the running job's value to skip
     * cancels aimed at an earlier job.
     */
    private static final String EXTRA_TIMESTAMP = 
        "com.mivorio.dev137436.app236905.extra.TIMESTAMP";

    /**
     * One listener is made per download and passed to HttpDownloader.download, which sets the
     * total size and calls back as bytes arrive.
     */
    private final class ProgressListener implements HttpDownloader.DownloadCallback {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Written on the main thread by onStartCommand and onDestroy and read on the worker
         * thread, hence volatile.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long readBytes) {
            // After a cancel, no further progress broadcasts are sent; the flag itself is handed
            // back to the downloader.
            if (!cancelled)
                sendProgress(fromUri, readBytes, totalBytes, originalIntent);
            return cancelled;
        }

        @Override
        public final int getReportThreshold() {
            int MIN_BYTES_TO_REPORT = 2 * 1024 * 1024; // 2MB
            // Reports come every 5% of the total but never more often than every 2 MB: a 100 MB
            // file gives 5 MB steps, a 10 MB file gives 0.5 MB, raised to 2 MB, and an unknown
            // total of 0 also gives 2 MB.
            int reportThreshold = (int) (0.05 * totalBytes);
            if (reportThreshold < MIN_BYTES_TO_REPORT)
                reportThreshold = MIN_BYTES_TO_REPORT;
            return reportThreshold;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Set in onCreate; every send method needs it, so no broadcast can come earlier.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Points at the current job's listener, so that a cancel handled on the main thread can reach
     * the download in progress.
     */
    volatile ProgressListener progressListener;
    /**
     * Hold the running job's URI and timestamp; onHandleIntent writes them and onStartCommand
     * reads them to match cancels.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = 
                        intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero on either side skips the check. A cancel stamped 2000 stops a job
                    // stamped 1500, but a cancel stamped 1000 does not, because it predates that
                    // job.
                    boolean timestampMatch = 
                        timestamp == 0 || this.timestamp == 0 || 
                        timestamp >= this.timestamp;
                    // If no job has stored a URI, this.fromUri is null and only a cancel without
                    // FROM_URI passes.
                    if (fromUri == null || 
                        fromUri.length() > 0 && fromUri.equals(this.fromUri) &&
                        timestampMatch) {
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelled = true;
                        sendCancelled(this.fromUri, intent);
                        // stopSelf() without a start id stops the service even with requests still
                        // queued, and onDestroy raises the flags once more.
                        stopSelf();
                    }
                }
            }
        }

        // The super call queues every intent, cancels included, for onHandleIntent, which is why
        // that method returns early on ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; queued here it is no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // A cancel of an earlier job does not carry over to this one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = 
            intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // With no OVERWRITE extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null)
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        else {
            File file = downloadFile(fromUri, toPath, acceptHeader, 
                unacceptableMimeTypes, overwrite, intent);
            // downloadFile still returns the file after a cancelled download, so the flag is
            // checked first. A null file means an error was already broadcast.
            if (cancelled)
                sendCancelled(fromUri, intent);
            else if (file != null)
                sendDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets a download still running on the worker thread see that it should
        // stop.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    private File downloadFile(String fromUri, String toPath, 
        String acceptHeader, Collection<String> unacceptableMimeTypes, 
        boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        // A directory target gets a name guessed from the URL, so ".../files/report.pdf" into dir
        // becomes dir/report.pdf.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(
                    getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }

        // File exists, and caller did not ask to overwrite with a fresh copy.
        if (!overwrite && toFile.exists())
            return toFile;

        // Hold a Wi-Fi lock so the Wi-Fi connection stays up during the
        // download.
        WifiManager wm = (WifiManager) getApplicationContext().
            getSystemService(Context.WIFI_SERVICE);
        // The lock is not reference-counted, so one release frees it however often it was
        // acquired. If acquiring throws, the download goes on without it.
        WifiManager.WifiLock wfLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
            "Mivorio-FileDownloader");
        try {
            if (wfLock != null) {
                wfLock.setReferenceCounted(false);
                try {
                    wfLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String absolutePath = toFile.getAbsolutePath();
            sendDownloading(fromUri, absolutePath, originalIntent);

            // The listener gets its own copy of the request intent for its progress broadcasts. It
            // is stored in the field before the connection opens so that an early cancel can reach
            // it.
            progressListener = 
                new ProgressListener(fromUri, new Intent(originalIntent));
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri,
                acceptHeader, null, 30 * 1000, 60 * 1000);
            // The content type is checked from the response headers before any body is written to
            // the file.
            if (connection != null) {
                // Reject responses whose content type is in the list of
                // unacceptable mime types.
                if (unacceptableMimeTypes != null && HttpDownloader.
                    isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    // FileNotFoundException is an IOException, so the catch below turns it into an
                    // ERROR broadcast carrying this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.download(connection, toFile, progressListener);
            }
            return toFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originalIntent);
            // Returning null makes onHandleIntent send nothing further unless the job was
            // cancelled.
            return null;
        }
        finally {
            // Runs on every path, thrown exceptions included; isHeld covers the case where acquire
            // failed.
            if (wfLock != null && wfLock.isHeld())
                wfLock.release();
        }
    }

    /**
     * Each send method copies the request extras first and then puts its own values, so same-named
     * keys are overwritten; here TO_PATH becomes the absolute path.
     */
    private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the exception message, or a resource string for missing parameters, under
     * ERROR_MESSAGE.
     */
    private void sendError(String fromUri, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(intent); 
    }

    /**
     * Receivers get bytes read so far and the total reported to the listener, which is 0 until
     * HttpDownloader sets it.
     */
    private void sendProgress(String fromUri, long progressBytes, long totalBytes,
        Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent); 
    }

    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * onStartCommand calls this with the cancel intent, so receivers see that intent's extras
     * rather than the job's request.
     */
    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }
}
