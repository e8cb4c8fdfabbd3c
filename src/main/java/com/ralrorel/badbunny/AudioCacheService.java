/*
 * Runs a bound and started Android service that keeps one current AudioCacheMap of downloadable
 * audio items for a named cache file. It drives helper services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) with intents and reacts to their local broadcasts through
 * four inner receivers registered in onCreate. download() queues an item, raises the foreground
 * notification and records the URI in pendingDownloads. The downloader's replies update the item's
 * state and lower activeDownloads; when that count reaches zero the cache is saved if it changed
 * and foreground mode ends. Saves and loads are tracked by savingFile and loadingFile, and replies
 * naming any other file are ignored. A static filename-to-map registry, cacheMaps, is how maps are
 * handed between file switches, loads and saves.
 */
package com.ralrorel.badbunny;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Exposes the AudioCacheApi methods to bound clients through the ServiceBinder returned by onBind;
 * every such method works on whatever currentCache is at call time.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads that keep the service in foreground. Receivers decrement it and clamp it at
     * zero, and reaching zero triggers saveIfChanged and stopForeground(true).
     */
    private int activeDownloads;

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates, so all
     * of them get the same value.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The counter goes up on every call, and download() calls this only when it starts a download.
     */
    private void showForegroundNotification(Notification n) {
        activeDownloads++;
        // Uses the same notification id as the progress updates in FileDownloaderReceiver, so
        // those updates replace this foreground notification instead of adding a second one.
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Static, so registered maps outlive any single service instance in the process. It is created
     * lazily on the first non-empty put, and getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the key instead of storing it, which also keeps null values out of the
     * ConcurrentHashMap, since that map rejects them. Null or empty keys are ignored.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key == null || key.length() < 1) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(key, map);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, for a key never registered, or when nothing has been
     * registered yet.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(key);
            }
        }
        return null;
    }

    /**
     * Writes the boolean "notfound_" + filename into the private "AudioCacheService" preferences.
     * mergeAndDeleteFile reads the same key and skips any file marked this way. apply() writes
     * asynchronously, so the mark shows in memory at once but reaches disk later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Read by the saver receiver once a save ends (saved, cancelled or error); an empty value
     * means there is no follow-up load to start.
     */
    private String pendingFile = "";
    /**
     * URIs whose downloads this service is waiting on. The set is reset to null whenever it
     * empties, so every reader has to go through the null check in isDownloadPending. Because it
     * is a set, adding the same URI twice has no effect.
     */
    private Set<String> pendingDownloads;

    /**
     * Does nothing for a null or empty filename or a null map.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // A request for the file that is already saving is dropped rather than queued. Changes
            // made meanwhile stay counted as unsaved, because lastSavedTime only advances to the
            // savingTime stamped here.
            if (!filename.equals(savingFile)) {
                Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // Registers the map under filename before the saver starts, so
                // getCacheMap(filename) returns this map while the save runs.
                putCacheMap(filename, cache);
                saverIntent.putExtra("com.ralrorel.badbunny.extra.FILENAME", filename);
                savingFile = filename;
                // Stamped before the saver is started. On SAVED this stamp, not the time the reply
                // arrives, becomes lastSavedTime.
                savingTime = System.currentTimeMillis();
                // ContextCompat starts a foreground service on API 26 and later and a plain
                // service before that.
                android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
            }
        }
    }

    /**
     * If no map is registered for filename, a fresh empty map becomes current (with isInitial, the
     * current map stays, with the items gathered so far) and a load is started. Otherwise the
     * registered map is reused with this service's callbacks. With isInitial, items gathered in the
     * previous current map are merged into it. Without isInitial, they stay only in whatever map
     * cacheMaps still holds.
     */
    private void setCurrentFile(String filename, boolean isInitial) {
        AudioCacheMap existingCache = getCacheMap(filename);
        if (existingCache == null) {
            // With isInitial and a map already in hand, that map is kept and registered under
            // filename, so items gathered before the load finishes are not lost.
            if (!isInitial || currentCache == null) {
                currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
                currentCache.statusListener = statusListener;
            }
            putCacheMap(filename, currentCache);
            // loadFile returns early when filename is already the loading file, so this does not
            // restart a load that is in progress.
            loadFile(filename);
        } else {
            // Rebinds the callbacks because a registered map may still carry the callbacks of
            // another instance, or none at all, since onDestroy nulls them on the current map.
            existingCache.deleteCallback = deleteCallback;
            existingCache.statusListener = statusListener;
            // Migrate cache items
            if (isInitial && currentCache != null) {
                if (existingCache != currentCache) {
                    existingCache.merge(currentCache);
                }
            }
            currentCache = existingCache;
        }
        // Set last, so currentFile still names the previous file while the lookup and merge above
        // run.
        currentFile = filename;
    }

    private long lastChangeTime;
    private long lastSavedTime;
    private long savingTime;

    /**
     * Returns true when a status change is newer than the last completed save. Example: a change
     * at 1000, a save started at 1500, another change at 1700, then SAVED arrives: lastSavedTime
     * becomes 1500 and 1700 > 1500, so it still returns true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * If currentFile is empty, startSaving returns without starting anything.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, currentCache);
        }
    }

    /**
     * Sent when download() finds an existing file and skips the download. It carries the URI and
     * the existing path.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.ralrorel.badbunny.AudioCache.broadcast.ALREADY_IN_CACHE");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.ralrorel.badbunny.extra.FROM_URI", uri);
        downloadedIntent.putExtra("com.ralrorel.badbunny.extra.TO_PATH", path);
        // This is an in-app action
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * The builder is built once and reused, so each progress update only changes its text and
     * progress before rebuilding. setOnlyAlertOnce keeps those updates from alerting again. The
     * channel id "audio_cache" matches the channel created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            notificationBuilder = builder;
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use because it is reset to null whenever it empties.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Called by AudioCacheMap when it deletes an item's file. Success becomes a DELETED broadcast,
     * and failure becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleted(String key, String filepath, boolean success) {
            if (success) {
                broadcastDeleted(key, filepath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    /**
     * Field initializers run in source order, so deleteCallback above is already set here.
     * statusListener, declared below, is not, which is why onCreate attaches it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Empty means no cache file has been chosen yet; selectCacheFile handles that case by adopting
     * the current map.
     */
    private String currentFile = "";

    /**
     * Optional extra listener that gets each status change after the broadcast is sent; it is
     * skipped when null.
     */
    private AudioCacheStatusListener listener;

    /**
     * Attached to every map this service makes current.
     */
    private AudioCacheStatusListener statusListener = new AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Stamping here makes any item status change count as unsaved for hasUnsavedChanges.
            lastChangeTime = System.currentTimeMillis();
            Intent updateIntent = new Intent();
            updateIntent.setAction("com.ralrorel.badbunny.AudioCache.broadcast.STATUS_CHANGE");
            updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sends the enum name, so receivers can rebuild the status with
            // CacheItem.Status.valueOf.
            updateIntent.putExtra("com.ralrorel.badbunny.extra.STATUS", status.name());
            updateIntent.putExtra("com.ralrorel.badbunny.extra.FILE", key);
            // This is an in-app action
            localBroadcastManager.sendBroadcast(updateIntent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * These AudioCacheApi setters forward to currentCache and do nothing once onDestroy has
     * cleared it.
     */
    @Override
    public void setItemState(String key, CacheItem.Status state) {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    @Override
    public void updateItem(String key, int buffered, CacheItem.Status state) {
        if (currentCache != null) {
            currentCache.update(key, buffered, state);
        }
    }

    @Override
    public void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    @Override
    public void setItemFlag(String key, boolean state) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, state);
        }
    }

    @Override
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file being saved, or empty when no save is running. The saver receiver ignores
     * replies for any other name.
     */
    private String savingFile;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file being loaded for the current file, or empty when idle. Merge-and-delete
     * loads never set it.
     */
    private String loadingFile;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Assigned in onCreate. Every broadcast and receiver in this class goes through it, so the
     * messages stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, so older versions post notifications
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map with a fresh one, so setters never write
        // into AudioCacheMap.EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // Attached here rather than at field initialization, because statusListener is not yet set
        // when currentCache is created.
        currentCache.statusListener = statusListener;
        // register downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.ralrorel.badbunny.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.ralrorel.badbunny.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.ralrorel.badbunny.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.ralrorel.badbunny.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.ralrorel.badbunny.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
            }
        }
        // register saver receiver
        if (saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.ralrorel.badbunny.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.ralrorel.badbunny.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.ralrorel.badbunny.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, savedFilter);
                // Marks that no save is in flight, so the first startSaving call is not blocked.
                savingFile = "";
            }
        }
        // register loader receiver
        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("com.ralrorel.badbunny.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.ralrorel.badbunny.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.ralrorel.badbunny.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.ralrorel.badbunny.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadedFilter);
                loadingFile = "";
            }
        }
        // register updater receiver
        if (updaterReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("com.ralrorel.badbunny.AudioCacheUpdater.broadcast.SAVED");
            loadedFilter.addAction("com.ralrorel.badbunny.AudioCacheUpdater.broadcast.CANCELLED");
            loadedFilter.addAction("com.ralrorel.badbunny.AudioCacheUpdater.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, loadedFilter);
            }
        }
    }

    /**
     * Runs on the main thread for each downloader broadcast. It updates the current map, forwards
     * events as AudioCache broadcasts and releases foreground when the last tracked download ends.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.ralrorel.badbunny.extra.AUDIO_CACHE_FILENAME");
            // download() tags requests with the file that was current at that moment. A reply is
            // applied to currentCache when that tag still matches or when the key exists in the
            // current map anyway.
            boolean isCurrentFile = filename != null && filename.equals(currentFile);
            if ("com.ralrorel.badbunny.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String from = intent.getStringExtra("com.ralrorel.badbunny.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || currentCache.contains(from)) {
                        String path = intent.getStringExtra("com.ralrorel.badbunny.extra.TO_PATH");
                        // Changes state through the map, so statusListener also fires and marks
                        // the cache as changed.
                        currentCache.setState(from, CacheItem.Status.DOWNLOADING);

                        // Covers downloads started by someone other than download(), so their
                        // completion is counted against the pending set. The set ignores URIs it
                        // already holds.
                        addPendingDownload(from);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.ralrorel.badbunny.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.ralrorel.badbunny.extra.FROM_URI", from);
                        downloadingIntent.putExtra("com.ralrorel.badbunny.extra.TO_PATH", path);

                        // This is an in-app action
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.ralrorel.badbunny.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String from = intent.getStringExtra("com.ralrorel.badbunny.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || currentCache.contains(from)) {
                        String path = intent.getStringExtra("com.ralrorel.badbunny.extra.TO_PATH");
                        currentCache.setDownloaded(from, true);
                        currentCache.setState(from, CacheItem.Status.DOWNLOADED);

                        // Autoplay only runs when the flag is set and a PendingIntent was carried
                        // through. A cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.ralrorel.badbunny.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralrorel.badbunny.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI is removed from the pending set, because after
                        // that removal isDownloadPending would return false.
                        boolean wasAdded = isCurrentFile || isDownloadPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, path);
                        if (wasAdded) {
                            // Only downloads that were tracked lower the count. Clamping at zero
                            // keeps extra replies from driving it negative.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the download belongs to another cache file, AudioCacheUpdater is asked
                    // to record it in that file. This also runs when the key was found in the
                    // current map. A later updater SAVED for the same key then finds it no longer
                    // pending, so the count is not lowered twice.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.ralrorel.badbunny.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                from != null && !from.isEmpty()
                                && path != null && !path.isEmpty()) {
                            // All extras of the downloader broadcast are copied, and then the file
                            // name, key and path are set explicitly.
                            Intent setDownloadedIntent = new Intent("com.ralrorel.badbunny.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }
                            setDownloadedIntent.putExtra("com.ralrorel.badbunny.extra.AUDIO_CACHE_FILENAME", filename);
                            setDownloadedIntent.putExtra("com.ralrorel.badbunny.extra.KEY", from);
                            setDownloadedIntent.putExtra("com.ralrorel.badbunny.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            } else if ("com.ralrorel.badbunny.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Progress is shown only in the notification and is not written to the cache map.
                String from = intent.getStringExtra("com.ralrorel.badbunny.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || currentCache.contains(from)) {
                        long downloaded = intent.getLongExtra("com.ralrorel.badbunny.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ralrorel.badbunny.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.ralrorel.badbunny.extra.TO_PATH");
                        // Show only the file name part of the path
                        int pos = path == null ? -1 : path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path == null ? -1 : path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            path = path.substring(pos + 1);
                        } else if (path == null) {
                            path = "";
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) total, (int) downloaded, false)
                                .build();
                        // Posting under the foreground notification's id updates the notification
                        // started in download().
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.ralrorel.badbunny.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String from = intent.getStringExtra("com.ralrorel.badbunny.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || currentCache.contains(from)) {
                        // Cancelling sets the state but leaves the downloaded flag and file name
                        // untouched.
                        currentCache.setState(from, CacheItem.Status.CANCELLED);
                        // Unlike DOWNLOADED, the pending entry is removed only when the download
                        // was tracked; the effect on the set is the same.
                        boolean wasAdded = isCurrentFile || isDownloadPending(from);
                        if (wasAdded) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ralrorel.badbunny.FileDownloader.broadcast.ERROR".equals(action)) {

                String from = intent.getStringExtra("com.ralrorel.badbunny.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || currentCache.contains(from)) {
                        currentCache.setState(from, CacheItem.Status.ERROR);
                        // A non-empty message is forwarded with the item key. Otherwise
                        // broadcastError sends an ERROR without a message or key.
                        String errorMessage = intent.getStringExtra("com.ralrorel.badbunny.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent updateIntent = new Intent();
                            updateIntent.setAction("com.ralrorel.badbunny.AudioCache.broadcast.ERROR");
                            updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            updateIntent.putExtra("com.ralrorel.badbunny.extra.ERROR_MESSAGE", errorMessage);
                            updateIntent.putExtra("com.ralrorel.badbunny.extra.FILE", from);
                            // This is an in-app action
                            localBroadcastManager.sendBroadcast(updateIntent);
                        } else {
                            broadcastError();
                        }
                        boolean wasAdded = isCurrentFile || isDownloadPending(from);
                        if (wasAdded) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Null-safe for both the set and the argument, so a null URI is never pending.
     */
    final boolean isDownloadPending(String from) {
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }

    /**
     * Handles only replies naming savingFile, so late replies from an earlier save are ignored.
     * Each outcome clears savingFile, which lets the next startSaving for that file proceed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralrorel.badbunny.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ralrorel.badbunny.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Any change stamped at or before the start of this save now counts as saved.
                    // A change made after the save started stays unsaved.
                    lastSavedTime = savingTime;
                    Intent updateIntent = new Intent();
                    updateIntent.setAction("com.ralrorel.badbunny.AudioCache.broadcast.SAVED");
                    updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    updateIntent.putExtra("com.ralrorel.badbunny.extra.FILENAME", filename);
                    // This is an in-app action
                    localBroadcastManager.sendBroadcast(updateIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ralrorel.badbunny.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralrorel.badbunny.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ralrorel.badbunny.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralrorel.badbunny.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }

    }

    /**
     * Handles two kinds of load: loads of the current file, matched by name, and merge-and-delete
     * loads of another file, marked by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralrorel.badbunny.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralrorel.badbunny.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean loaded = false;
                    if (intent.getBooleanExtra("com.ralrorel.badbunny.extra.MERGE_AND_DELETE", false)) {
                        // filename != currentFile
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // A merge applies only when a map is registered under the loaded name;
                            // otherwise nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap existingCache = getCacheMap(filename);
                            if (existingCache != null) {
                                if (existingCache != null) {
                                    existingCache.deleteCallback = deleteCallback;
                                    existingCache.statusListener = statusListener;
                                    // Migrate cache items
                                    if (existingCache != currentCache && currentCache != null) {
                                        // The current map's items are merged into the loaded map,
                                        // which then becomes current and is registered under
                                        // currentFile.
                                        existingCache.merge(currentCache);
                                    }
                                    currentCache = existingCache;
                                    putCacheMap(currentFile, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The merged source file is deleted in the
                                // background and the result is ignored.
                                File resourceFile = getFileStreamPath(filename);
                                String filepath = resourceFile.getAbsolutePath();
                                if (resourceFile.exists()) {
                                    FileDeleteTask fileDeleteTask =
                                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                                @Override
                                                public void onDeleteResult(boolean success) {
                                                    // Not used
                                                }
                                            });
                                    fileDeleteTask.execute(filepath);
                                }
                                // Marking the file as not found and unregistering its map keeps
                                // mergeAndDeleteFile from requesting the same file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                loaded = true;
                            }
                        }
                    } else {
                        // filename == currentFile
                        if (filename.equals(currentFile)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            loaded = true;
                            // Cleared after setCurrentFile. If no map was registered, its loadFile
                            // call still sees the name as loading and returns without starting a
                            // second load.
                            loadingFile = "";
                        }
                    }
                    if (loaded) {
                        // Stamping the change time makes the merged or loaded result count as
                        // unsaved, so the next saveIfChanged writes it out.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
            } else if ("com.ralrorel.badbunny.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralrorel.badbunny.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.ralrorel.badbunny.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ralrorel.badbunny.extra.FILENAME");
                // For a merge request, a missing file is only remembered so it is skipped later;
                // no error is broadcast and loadingFile is untouched.
                if (intent.getBooleanExtra("com.ralrorel.badbunny.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.ralrorel.badbunny.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralrorel.badbunny.extra.FILENAME");
                // Errors from merge requests are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.ralrorel.badbunny.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies to the SET_DOWNLOADED requests sent for downloads that
     * belong to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralrorel.badbunny.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.ralrorel.badbunny.extra.KEY");
                if (from != null && from.length() > 0) {
                    String path = intent.getStringExtra("com.ralrorel.badbunny.extra.PATH");
                    if (intent.getBooleanExtra("com.ralrorel.badbunny.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralrorel.badbunny.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // When the key is still pending, the pending entry and the foreground count
                    // are released as in the downloader receiver. Otherwise only the DOWNLOADED
                    // broadcast is sent.
                    if (isDownloadPending(from)) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(from, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from, path);
                    }
                }
            } else if ("com.ralrorel.badbunny.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Remove download from pending
                String from = intent.getStringExtra("com.ralrorel.badbunny.extra.KEY");
                // Cancelled and failed updates only release the pending entry and the foreground
                // count; no broadcast is sent.
                if (from != null && from.length() > 0) {
                    if (isDownloadPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ralrorel.badbunny.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Remove download from pending
                String from = intent.getStringExtra("com.ralrorel.badbunny.extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isDownloadPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Always saves the current map, under whatever name is given.
     */
    private void saveFile(String filename) {
        startSaving(filename, currentCache);
    }

    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // A repeat request for the file being loaded is ignored, so only one load for it runs
            // at a time.
            if (filename.equals(loadingFile)) {
                return;
            }
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.ralrorel.badbunny.extra.FILENAME", filename);
            // Set before the service starts so the loader receiver can match replies to this file.
            loadingFile = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper broadcast reaches the service while it is
        // being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here means the final saveIfChanged below is not blocked by an
            // earlier save of the same file. Its reply is no longer received by this instance.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            // The map may stay registered in the static cacheMaps, so its callbacks are detached
            // to keep it from calling into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        // After this, every AudioCacheApi method falls back to its null-map default.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent has to carry one of the actions below; an intent without an action
        // makes action.equals throw.
        String action = intent.getAction();
        if (action.equals("com.ralrorel.badbunny.AudioCache.action.START")) {
            //noop
        } else if (action.equals("com.ralrorel.badbunny.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty file name falls back to currentFile. When both are empty,
            // startSaving does nothing.
            String filename = intent.getStringExtra("com.ralrorel.badbunny.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED the save runs only if there are unsaved changes; without it,
            // the save always runs.
            if (!intent.getBooleanExtra("com.ralrorel.badbunny.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.ralrorel.badbunny.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ralrorel.badbunny.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // Uses the same fallback to currentFile; loadFile ignores an empty name.
            loadFile(filename);
        } else if (action.equals("com.ralrorel.badbunny.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ralrorel.badbunny.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.ralrorel.badbunny.extra.FROM_URI");
            // OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT are passed through from the start intent.
            download(uri,
                    intent.getBooleanExtra("com.ralrorel.badbunny.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ralrorel.badbunny.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.ralrorel.badbunny.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.ralrorel.badbunny.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.ralrorel.badbunny.extra.FROM_URI");
            deleteCachedFile(from);
        }
        // The system does not recreate the service after killing it; it runs again only on a new
        // start or bind.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again later.
        return true;
    }

    @Override
    public void cancelDownloadRequest(String from) {
        if (currentCache != null && from != null && from.length() > 0) {
            CacheItem.Status state = currentCache.getState(from);
            // Only queued or running downloads are cancelled. Bookkeeping happens when the
            // downloader's CANCELLED broadcast arrives, not here.
            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.ralrorel.badbunny.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.ralrorel.badbunny.extra.FROM_URI", from);
                downloadIntent.putExtra("com.ralrorel.badbunny.extra.TIMESTAMP", System.currentTimeMillis());
                // Tagged with the current file like download requests, so the reply matches in
                // FileDownloaderReceiver.
                downloadIntent.putExtra("com.ralrorel.badbunny.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(downloadIntent);
            }
        }
    }

    @Override
    public boolean deleteCachedFile(final String from) {
        // Returns true whenever the current map records a file for the key, even though the
        // deletion runs asynchronously. The outcome arrives later as a DELETED or ERROR broadcast.
        if (currentCache != null && from != null && from.length() > 0) {
            if (currentCache.hasFile(from)) {
                final String filepath = currentCache.getFilePath(from);
                if (filepath != null && filepath.length() > 0) {
                    if (new File(filepath).exists()) {
                        FileDeleteTask fileDeleteTask =
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onDeleteResult(boolean success) {
                                        if (success) {
                                            currentCache.setDownloaded(from, false);
                                            currentCache.setState(from, CacheItem.Status.READY);
                                            broadcastDeleted(from, filepath);
                                        } else {
                                            broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, filepath));
                                        }
                                    }
                                });
                        fileDeleteTask.execute(filepath);
                    } else {
                        currentCache.setDownloaded(from, false);
                        currentCache.setState(from, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public boolean download(String from) {
        // Plain download without overwrite, autoplay or an autoplay intent.
        return download(from, false, false, null);
    }

    @Override
    public boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true at once and starts nothing, so the options of this
        // call are ignored.
        if (isDownloadPending(from)) {
            return true;
        }
        if (currentCache != null && from != null && from.length() > 0) {
            // An existing file is reused unless overwrite is set. A recorded file missing from
            // disk falls through to a new download.
            if (!overwrite && currentCache.hasFile(from)) {
                String filepath = currentCache.getFilePath(from);
                if (new File(filepath).exists()) {
                    currentCache.setState(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, filepath);
                    return true;
                }
            }
            // See if downloading is allowed
            if (NetworkUtils.isNetworkAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Raises the foreground count by one. That count is lowered again when this URI's
                // download finishes, is cancelled or fails.
                showForegroundNotification(notification);
                currentCache.setState(from, CacheItem.Status.QUEUED);
                File cacheDir = new File(currentCache.getDirectory());
                cacheDir.mkdirs();
                // Force a new filename
                String filename = currentCache.newFileName(from);
                currentCache.setFileName(from, filename);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.ralrorel.badbunny.extra.FROM_URI", from);
                downloadIntent.putExtra("com.ralrorel.badbunny.extra.TO_PATH", currentCache.getFilePath(from));
                downloadIntent.putExtra("com.ralrorel.badbunny.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.ralrorel.badbunny.extra.AUTOPLAY", autoplay);
                // The file tag lets replies be matched to the right cache after selectCacheFile
                // switches files.
                downloadIntent.putExtra("com.ralrorel.badbunny.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.ralrorel.badbunny.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.ralrorel.badbunny.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.ralrorel.badbunny.extra.OVERWRITE", false);

                // Reject HTML responses
                ArrayList<String> unacceptibleMimeTypes = new ArrayList<>();
                unacceptibleMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.ralrorel.badbunny.extra.UNACCEPTABLE_MIME_TYPES", unacceptibleMimeTypes);

                startService(downloadIntent);
                // Added after the service start is requested, so isDownloadPending is true from
                // here until a reply removes the URI.
                addPendingDownload(from);
                return true;
            }
        }
        return false;
    }

    /**
     * These getters never return null because of a missing map. They fall back to
     * CacheItem.empty(), false or an empty string once onDestroy has cleared currentCache.
     */
    @Override
    public CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public boolean isCacheItemPresent(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        } else {
            return false;
        }
    }

    @Override
    public boolean hasCachedFile(String key) {
        if (currentCache != null) {
            return currentCache.hasFile(key);
        } else {
            return false;
        }
    }

    @Override
    public String getCachedFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        } else {
            return "";
        }
    }

    @Override
    public String getCacheFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        } else {
            return "";
        }
    }

    /**
     * filename must not be null. The current file and files marked not found are skipped. The
     * loader's reply is handled by the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver.
     * loadingFile is not set, so this neither blocks nor is blocked by a normal load.
     */
    @Override
    public void mergeAndDeleteFile(String filename) {
        if (filename.length() > 0) {
            // Skip files already known to be missing
            boolean isFileMarkedNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    isFileMarkedNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!isFileMarkedNotFound && !filename.equals(currentFile)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.ralrorel.badbunny.extra.FILENAME", filename);
                loaderIntent.putExtra("com.ralrorel.badbunny.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * filename must not be null, and selecting the current file again does nothing. On the first
     * selection the current map is adopted with isInitial, so items gathered before any file was
     * chosen are kept. Otherwise the old map is registered under its name and saved, then the
     * switch runs without isInitial, reusing a registered map or starting a fresh one that is
     * loaded.
     */
    @Override
    public void selectCacheFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                putCacheMap(currentFile, currentCache);
                // NB: This will save the last cache
                saveFile(currentFile);
            }

            setCurrentFile(filename, false);
        }
    }

    /**
     * Sent both from the downloader receiver and from the updater receiver, with the URI and the
     * local path.
     */
    void broadcastDownloaded(String from, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.ralrorel.badbunny.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.ralrorel.badbunny.extra.FROM_URI", from);
        downloadedIntent.putExtra("com.ralrorel.badbunny.extra.TO_PATH", path);
        // This is an in-app action
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Sent after a file is deleted, whether by deleteCachedFile or by the map's delete callback.
     */
    void broadcastDeleted(String key, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.ralrorel.badbunny.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.ralrorel.badbunny.extra.FROM_URI", key);
        deletedIntent.putExtra("com.ralrorel.badbunny.extra.TO_PATH", path);
        // This is an in-app action
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Sent for both plain loads and merge-and-delete loads, with the loaded file's name.
     */
    void broadcastLoaded(String key) {
        Intent updateIntent = new Intent();
        updateIntent.setAction("com.ralrorel.badbunny.AudioCache.broadcast.LOADED");
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra("com.ralrorel.badbunny.extra.FILENAME", key);
        // This is an in-app action
        localBroadcastManager.sendBroadcast(updateIntent);
    }

    /**
     * A generic error with no message extra and an empty FILE extra, used when no item key or
     * message is available.
     */
    void broadcastError() {
        Intent updateIntent = new Intent();
        updateIntent.setAction("com.ralrorel.badbunny.AudioCache.broadcast.ERROR");
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra("com.ralrorel.badbunny.extra.FILE", "");
        // This is an in-app action
        localBroadcastManager.sendBroadcast(updateIntent);
    }

    /**
     * Same action as broadcastError, but it carries the item key and a message, so receivers can
     * tell the two apart by whether ERROR_MESSAGE is present.
     */
    void broadcastErrorMessage(String key, String errorMessage) {
        Intent updateIntent = new Intent();
        updateIntent.setAction("com.ralrorel.badbunny.AudioCache.broadcast.ERROR");
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra("com.ralrorel.badbunny.extra.ERROR_MESSAGE", errorMessage);
        updateIntent.putExtra("com.ralrorel.badbunny.extra.FILE", key);
        // This is an in-app action
        localBroadcastManager.sendBroadcast(updateIntent);
    }

    /**
     * Sent for cancelled saves and loads with the cache file name; download cancellations do not
     * use it.
     */
    void broadcastCancelled(String key) {
        Intent updateIntent = new Intent();
        updateIntent.setAction("com.ralrorel.badbunny.AudioCache.broadcast.CANCELLED");
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra("com.ralrorel.badbunny.extra.FILENAME", key);
        // This is an in-app action
        localBroadcastManager.sendBroadcast(updateIntent);
    }

}
