/*
 * Downloads one URI to a file for each queued start intent on the IntentService worker thread and
 * reports each stage through LocalBroadcastManager as started, progress, finished, error or
 * cancelled. Every broadcast copies the request's extras and then sets the URI and, where known,
 * the target path. Cancel requests are checked in onStartCommand on the main thread, so they act
 * while a download runs; a match sets volatile cancelled flags on the service and on the current
 * ProgressListener, whose onProgress returns the flag to its caller. The fromUri and timestamp
 * fields describe the running download so a cancel can be matched against it, and a Wi-Fi lock is
 * held for the transfer.
 */
package com.ralrorel.badbunny;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel is handled in onStartCommand; it is queued here only to end its start.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in fields rather than locals so onStartCommand can compare a cancel against the
        // running download; a missing timestamp reads as 0.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing target file is overwritten.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // The cancel flag wins over a returned file, so a download cancelled midway reports
            // cancelled rather than finished; a null file means downloadFile already broadcast an
            // error.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                // With overwrite off and the file present, downloadFile returns the existing file
                // untouched, so this reports finished without a transfer.
                broadcastDownloadFinished(fromUri, toFile.getAbsolutePath(), intent);
            }
        } else {
            // A missing URI or target path becomes an error broadcast, whose URI may be null.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A timestamp of 0 on either side skips the check; otherwise the cancel must be no
                // older than the running download. With a download stamped 1000, a cancel stamped
                // 900 is ignored and one stamped 1000 or 1500 matches.
                final boolean sameTimestamp = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // A cancel without a URI stops whatever is running, an empty URI never matches,
                // and any other URI must equal the running one and pass the timestamp test.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && sameTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The broadcast names the running download's URI, not the cancel intent's,
                    // which may be null.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent requestIntent) {
        File toFile = null;

        if (fromUri != null && toPath != null) {
            final File path = new File(toPath);
            // A directory target gets a file name guessed from the URL; any other path is used as
            // the file itself.
            if (path.isDirectory()) {
                final String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(path, fileName);
            } else {
                toFile = path;
            }

            if (overwrite || !toFile.exists()) {
                final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if(wifiLock != null) {
                        // Not reference-counted, so the single release in finally frees it however
                        // many acquires happened.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (final UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    final String absolutePath = toFile.getAbsolutePath();
                    broadcastDownloadStarted(fromUri, absolutePath, requestIntent);
                    // Published in the volatile field before the transfer starts so a cancel
                    // arriving meanwhile can flag it; the listener keeps its own copy of the
                    // request intent.
                    progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
                    DownloadManager.start(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                } catch (final IOException e) {
                    e.printStackTrace();
                    toFile = null;
                    broadcastError(fromUri, e.getMessage(), requestIntent);
                } finally {
                    // Released once DownloadManager.start returns or throws, and only if held,
                    // since acquire may have failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return toFile;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any start command, so every broadcast method can use this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any running transfer so its next onProgress returns true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    private void broadcastCancelled(final String fromUri, final Intent requestIntent) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) {
            cancelledIntent.putExtras(requestIntent);
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastDownloadFinished(final String fromUri, final String toPath, final Intent requestIntent) {
        final Intent finishedIntent = new Intent();
        finishedIntent.setAction(BROADCAST_FINISHED);
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) {
            finishedIntent.putExtras(requestIntent.getExtras());
        }
        // URI and path go in after the request extras, so they replace any same-keyed values the
        // caller sent.
        finishedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        finishedIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(finishedIntent);
    }

    private void broadcastDownloadStarted(final String fromUri, final String toPath, final Intent requestIntent) {
        final Intent startedIntent = new Intent();
        startedIntent.setAction(BROADCAST_DOWNLOADING);
        startedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) {
            startedIntent.putExtras(requestIntent.getExtras());
        }
        startedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        startedIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(startedIntent);
    }

    private void broadcastError(final String fromUri, final String error, final Intent requestIntent) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) {
            errorIntent.putExtras(requestIntent);
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread both read
     * and write these.
     */
    volatile ProgressListener progressListener;
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Receives per-transfer callbacks, keeping the total size and a cancel flag the service sets
     * from the main thread.
     */
    final class ProgressListener implements DownloadManager.DownloadListener {
        private long totalBytes;
        volatile boolean cancelled;
        private String fromUri;
        private Intent requestIntent;

        ProgressListener(final String fromUri, final Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // At least 2 MiB (2,097,152 bytes), or 5% of the total when larger: 100,000,000 bytes
            // gives 5,000,000. Before setTotalBytes the total is 0 and the floor applies; the cast
            // saturates at Integer.MAX_VALUE for huge totals.
            return Math.max((int)(.05d * totalBytes), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // Progress is broadcast only while not cancelled; the returned flag tells the caller
            // whether to stop.
            if(!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent requestIntent) {
            final Intent progressIntent = new Intent();
            progressIntent.setAction(BROADCAST_PROGRESS);
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if(requestIntent != null) {
                progressIntent.putExtras(requestIntent.getExtras());
            }
            progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
            progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                
            localBroadcastManager.sendBroadcast(progressIntent);
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * A start intent with this action requests a cancel; EXTRA_FROM_URI and EXTRA_TIMESTAMP pick
     * the download, as matched in onStartCommand.
     */
    static final String ACTION_CANCEL = "com.ralrorel.badbunny.FileDownloader.action.CANCEL";
    
    static final String EXTRA_FROM_URI = "com.ralrorel.badbunny.extra.FROM_URI";
    static final String EXTRA_ERROR_MESSAGE = "com.ralrorel.badbunny.extra.ERROR_MESSAGE";
    static final String EXTRA_PROGRESS_BYTES = "com.ralrorel.badbunny.extra.PROGRESS_BYTES";
    static final String EXTRA_TO_PATH = "com.ralrorel.badbunny.extra.TO_PATH";
    static final String EXTRA_TOTAL_BYTES = "com.ralrorel.badbunny.extra.TOTAL_BYTES";
    static final String EXTRA_TIMESTAMP = "com.ralrorel.badbunny.extra.TIMESTAMP";
    static final String EXTRA_ACCEPT_HEADER = "com.ralrorel.badbunny.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralrorel.badbunny.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_OVERWRITE = "com.ralrorel.badbunny.extra.OVERWRITE";

    static final String BROADCAST_CANCELLED = "com.ralrorel.badbunny.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_DOWNLOADING = "com.ralrorel.badbunny.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_ERROR = "com.ralrorel.badbunny.FileDownloader.broadcast.ERROR";
    static final String BROADCAST_FINISHED = "com.ralrorel.badbunny.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_PROGRESS = "com.ralrorel.badbunny.FileDownloader.broadcast.PROGRESS";
}
