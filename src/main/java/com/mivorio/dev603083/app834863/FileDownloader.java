/*
 * Downloads one URL at a time to a file on an IntentService worker thread. Each stage is reported
 * through in-process LocalBroadcastManager broadcasts: DOWNLOADING, then PROGRESS, then one of
 * DOWNLOADED, ERROR or CANCELLED, each carrying the request's own extras. onHandleIntent records
 * the current source URI and timestamp, downloadFile holds a Wi-Fi lock around the HttpDownloads
 * transfer, and ProgressBroadcaster relays byte counts. Cancel requests arrive on the main thread
 * through onStartCommand and set flags that the worker reads, which is why the shared fields are
 * volatile.
 */
package com.mivorio.dev603083.app834863;

import android.app.IntentService;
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

public class FileDownloader
        extends IntentService {
    /**
     * Callback of the transfer in progress; onDestroy and a matching cancel set its flag so
     * onProgress reports the cancellation back to the transfer.
     */
    ProgressBroadcaster activeDownload;
    LocalBroadcastManager localBroadcastManager;
    private volatile
    boolean cancelled;
    /**
     * sourceUri and timestamp identify the running download; onHandleIntent sets them and a cancel
     * request compares against them.
     */
    private volatile
            String sourceUri;
    private volatile long timestamp;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    public void onCreate()
    {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy()
    {
        // Marks both the service and the running callback cancelled, so the worker stops
        // broadcasting progress once the service is torn down.
        this.cancelled = true;
        if (this.activeDownload != null) {
            this.activeDownload.cancelled = true;
        }
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ((action != null) && (action.equals("com.mivorio.dev603083.app834863.FileDownloader.action.CANCEL")))
            {
                boolean rightDownload = true;
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev603083.app834863.extra.TIMESTAMP", 0L);
                // A cancel stamped earlier than the running request is stale. Example: with a
                // running timestamp of 200, a cancel stamped 100 is ignored; a zero on either side
                // skips the check.
                if ((cancelTimestamp != 0) && (this.timestamp != 0) && (cancelTimestamp < this.timestamp)) {
                    rightDownload = false;
                }
                // A cancel with no FROM_URI stops whatever is running; otherwise its URI must be
                // non-empty, equal the current one and not be stale.
                if ((fromUri == null) || ((fromUri.length() > 0) && (fromUri.equals(this.sourceUri)) && (rightDownload)))
                {
                    this.cancelled = true;
                    if (this.activeDownload != null) {
                        this.activeDownload.cancelled = true;
                    }
                    sendCancelled(this.sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel included, is still passed to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent)
    {
        // A cancel was handled in onStartCommand; its queued copy is no download request.
        if ("com.mivorio.dev603083.app834863.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        this.sourceUri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev603083.app834863.extra.TIMESTAMP", 0L);
        String destPath = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev603083.app834863.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is replaced unless the caller says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev603083.app834863.extra.OVERWRITE", true);
        if ((this.sourceUri == null) || (destPath == null))
        {
            sendError(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File destFile = downloadFile(this.sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked after the transfer returns, so a cancel that arrived mid-download yields no
        // DOWNLOADED; onStartCommand has already broadcast its CANCELLED.
        if (this.cancelled)
        {
            return;
        }
        // Null means downloadFile has already broadcast an error.
        if (destFile != null) {
            sendDownloaded(this.sourceUri, destFile.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String sourceUri, String destPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
    {
        if ((sourceUri == null) || (destPath == null)) {
            return null;
        }
        File destFile = new File(destPath);
        // A directory destination gets a file name guessed from the URL, placed inside that
        // directory.
        if (destFile.isDirectory())
        {
            String fileName = URLUtil.guessFileName(sourceUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, fileName);
        }
        // With overwrite off and the file already present, the existing file is returned untouched
        // and is reported as downloaded.
        if ((overwrite) || (!destFile.exists()))
        {
            WifiManager wifiManager = (WifiManager)getApplicationContext()
                    .getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try
            {
                if (wifiLock != null)
                {
                    // Not reference-counted, so the single release in finally frees the lock.
                    wifiLock.setReferenceCounted(false);
                    try
                    {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException e)
                    {
                        // A failed acquire is only logged, and the download goes on without the
                        // lock.
                        e.printStackTrace();
                    }
                }
                sendDownloading(sourceUri, destFile.getAbsolutePath(), intent);

                // The callback gets its own copy of the request intent so its progress broadcasts
                // carry the same extras.
                this.activeDownload = new ProgressBroadcaster(sourceUri, new Intent(intent));
                ProgressBroadcaster callback = this.activeDownload;
                if (sourceUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpDownloads.openConnection(sourceUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // A response whose content type is on the caller's reject list is raised as an
                    // IOException so it takes the error path below.
                    if ((unacceptableMimeTypes != null) && (HttpDownloads.hasUnacceptableContentType(connection, unacceptableMimeTypes))) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloads.downloadToFile(connection, destFile, callback);
                }

                return destFile;
            }
            catch (IOException e)
            {
                // Any I/O failure becomes an ERROR broadcast with the exception message, and the
                // method returns null.
                e.printStackTrace();
                sendError(sourceUri, e.getMessage(), intent);
            }
            finally
            {
                // Runs on every exit from the try, including the normal return and uncaught
                // exceptions, so the lock is released.
                if ((wifiLock != null) && (wifiLock.isHeld())) {
                    wifiLock.release();
                }
            }
            return null;
        }
        return destFile;
    }

    /**
     * All four send methods copy every extra from the request and then set FROM_URI and the
     * stage-specific extras over them, so receivers can match a broadcast to their own request.
     */
    private void sendDownloading(String sourceUri, String destPath, Intent intent)
    {
        Intent downloading = new Intent();
        downloading.setAction("com.mivorio.dev603083.app834863.FileDownloader.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            downloading.putExtras(intent);
        }
        downloading.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", sourceUri);
        downloading.putExtra("com.mivorio.dev603083.app834863.extra.TO_PATH", destPath);
        this.localBroadcastManager.sendBroadcast(downloading);
    }

    private void sendDownloaded(String sourceUri, String destPath, Intent intent)
    {
        Intent downloaded = new Intent();
        downloaded.setAction("com.mivorio.dev603083.app834863.FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            downloaded.putExtras(intent);
        }
        downloaded.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", sourceUri);
        downloaded.putExtra("com.mivorio.dev603083.app834863.extra.TO_PATH", destPath);
        this.localBroadcastManager.sendBroadcast(downloaded);
    }

    private void sendError(String sourceUri, String errorMessage, Intent intent)
    {
        Intent error = new Intent();
        error.setAction("com.mivorio.dev603083.app834863.FileDownloader.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            error.putExtras(intent);
        }
        error.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", sourceUri);
        error.putExtra("com.mivorio.dev603083.app834863.extra.ERROR_MESSAGE", errorMessage);
        this.localBroadcastManager.sendBroadcast(error);
    }

    private void sendCancelled(String sourceUri, Intent intent)
    {
        Intent cancelled = new Intent();
        cancelled.setAction("com.mivorio.dev603083.app834863.FileDownloader.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelled.putExtras(intent);
        }
        cancelled.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", sourceUri);
        this.localBroadcastManager.sendBroadcast(cancelled);
    }

    /**
     * Turns transfer progress into PROGRESS broadcasts and tells the transfer whether to stop.
     */
    final class ProgressBroadcaster
            implements HttpDownloads.DownloadCallback {
        private Intent requestIntent;
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;

        ProgressBroadcaster(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        public final int getChunkSize() {
            // Five percent of the total, but at least 2,097,152 bytes. Example: a total of
            // 100,000,000 gives 5,000,000, while 10,000,000 gives 500,000, so the floor applies;
            // the floor also applies while the total is still zero.
            return Math.max((int)(0.05D * this.totalBytes), 2097152);
        }

        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        /**
         * Broadcasts nothing once cancelled, and returns the flag so the caller can abort the
         * transfer.
         */
        public final boolean onProgress(long progressBytes)
        {
            if (!this.cancelled) {
                Intent progress = new Intent();
                progress.setAction("com.mivorio.dev603083.app834863.FileDownloader.broadcast.PROGRESS");
                progress.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.requestIntent != null) {
                    progress.putExtras(this.requestIntent);
                }
                progress.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", this.fromUri);
                progress.putExtra("com.mivorio.dev603083.app834863.extra.PROGRESS_BYTES", progressBytes);
                progress.putExtra("com.mivorio.dev603083.app834863.extra.TOTAL_BYTES", this.totalBytes);
                localBroadcastManager.sendBroadcast(progress);
            }
            return cancelled;
        }
    }
}
