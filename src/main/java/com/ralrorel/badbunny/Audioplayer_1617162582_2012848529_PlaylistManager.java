/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome to in-app listeners through local broadcasts. Each request moves a status value
 * through steps such as LOADING to FRESH or STALE, and EXPANDING to EXPANDED. Every status change
 * is also committed to private preferences, so the static isExpanding-style checks work without a
 * running service. A playlist that loads or expands becomes the static current playlist. Expand
 * and save both start from that playlist, so one of them only has something to work on after a
 * successful load or expand. A cancel request is handled on arrival rather than queued, and stops
 * any loader or expander that is in progress.
 */
package com.ralrorel.badbunny;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617162582_2012848529_PlaylistManager extends IntentService {

    /**
     * The extra-key prefix has a different stem from the action and broadcast prefixes, so extras
     * are matched by these exact constants only.
     */
    private static final String EXTRA_PREFIX = "com.ralrorel.badbunny.PlaylistManager.extra.";

    private static final String ACTION_PREFIX = "com.ralrorel.badbunny.Audioplayer_1617162582_2012848529.PlaylistManager.action.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Listeners tell results apart by these action strings; error broadcasts also carry
     * EXTRA_STATUS to say which step failed or was cancelled.
     */
    private static final String BROADCAST_PREFIX = "com.ralrorel.badbunny.Audioplayer_1617162582_2012848529.PlaylistManager.broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Zero or a negative value turns off the age check in loadPlaylist; createLoadIntent sends 0.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Preferences file and key where setStatus stores the status name, read back by readStatus.
     */
    private static final String STATUS_PERSISTENT_PREF_FILENAME = "com.ralrorel.badbunny.Audioplayer_1617162582_2012848529.PlaylistManager";

    private static final String STATUS_PERSISTENT_PREF_STATUS = "STATUS";

    /**
     * Static so it outlives this service instance; set only just before a loaded or expanded
     * broadcast, so a receiver calling getCurrentPlaylist sees the new playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes this field on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set from the main thread by a cancel request and checked by the worker after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Holds the last loader created, by either a load or a save, so cancel and onDestroy can reach
     * whichever one is running.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1617162582_2012848529_PlaylistManager() {
        super("Audioplayer_1617162582_2012848529_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, so the file is read however old its saved
     * timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617162582_2012848529_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise it rebuilds the enum from the
     * name that persistStatus stored.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(STATUS_PERSISTENT_PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PERSISTENT_PREF_STATUS)) {
            String s = prefs.getString(STATUS_PERSISTENT_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * Returns the common stem of the action and broadcast prefixes, without their trailing action.
     * or broadcast. segment.
     */
    public static String getActionPrefix() {
        return "com.ralrorel.badbunny.Audioplayer_1617162582_2012848529.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during a save is left to finish when the service is destroyed,
        // so the file write is not cut off; a load in progress is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService queues intents for the worker thread, so a cancel is caught here on arrival
     * instead of waiting behind the request it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Cancel intents are still passed on to the queue, where onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // retrieve spec from intent
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra missing, the maximum age defaults to 86,400,000 ms, which is 24
                // hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets STALE, NOT_FOUND or ERROR_LOADING itself and returns null; the
                // not-loaded broadcast then reports that status.
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over the load result: even when a playlist was read,
                // CANCELLED_LOADING is set and an error is broadcast instead.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                return;
            }

            // Expanding builds a new playlist from the current playlist's metadata plus four
            // parallel string-array resources named by the caller.
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Without a prior successful load or expand there is no current playlist, so the
                // request fails with ERROR_EXPANDING and no id.
                Playlist originalPlaylist = getCurrentPlaylist();
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String pid = originalPlaylist.playlistId;

                // retrieve spec from intent
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Each resource id defaults to 0 when its extra is missing, so callers must supply
                // all four arrays.
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // An empty filename turns off the save after expanding. A null filename leaves it
                // on, but savePlaylist then rejects it and reports ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                }

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.playlistId);
                } else {
                    if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before it is used, so a cancel arriving during
                            // addTracks or build can reach it.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.playlistId, originalPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = originalPlaylist.author;
                                expander.category = originalPlaylist.category;
                                expander.description = originalPlaylist.description;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel is checked before the result, so a playlist built while cancel was in
                // progress is thrown away.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                } else if (expandedPlaylist != null) {
                    // The audio service is told first. broadcastPlaylistExpanded then makes the
                    // playlist current, and the save writes the expanded playlist passed to it
                    // directly.
                    setStatus(PlaylistStatus.EXPANDED);
                    // tell the audio service that we have a new playlist
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // retrieve spec from intent
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
                return;
            } else {
                if (ACTION_CANCEL.equals(action)) {
                    // cancellation is handled in onStartCommand
                }
            }
        }
    }

    /**
     * Success returns early after SAVED and the saved broadcast. A null playlist, a null or empty
     * filename, or an IOException while writing all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the read playlist only when the file opens cleanly and is fresh enough; every other
     * path returns null after setting a status that says why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long deltaTime = now - loader.savedTimeMillis;

                    // A negative delta means a saved time in the future, which is also treated as
                    // stale. Example: with maxAge 3,600,000 and a file saved 7,200,000 ms ago, the
                    // delta is over the limit, so STALE is set and null is returned.
                    if (maxAge > 0 && (deltaTime < 0 || deltaTime > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {

                        // The audio service is told about the playlist here, before onHandleIntent
                        // checks for cancellation.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // tell the audio service that we have a new playlist
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else {
                    return null;
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, not as an error; it reaches listeners
                // through the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Package-level setter on the shared static field; besides the two broadcasts, other classes
     * in the package may replace the playlist here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The field serves this instance's broadcasts; the persisted copy serves the static status
     * checks from other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS_PERSISTENT_PREF_STATUS, newStatus);
    }

    /**
     * Reads the persisted status, so the answer reflects the last step recorded, even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        boolean expanding = false;
        PlaylistStatus status = Audioplayer_1617162582_2012848529_PlaylistManager.readStatus(cw);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * True only while the last recorded status is LOADING or EXPANDING; for example, a finished
     * load has moved on to FRESH or STALE and gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        boolean expandingOrLoading = false;
        PlaylistStatus status = Audioplayer_1617162582_2012848529_PlaylistManager.readStatus(cw);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            expandingOrLoading = true;
        }
        return expandingOrLoading;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        boolean expandingOrSaving = false;
        PlaylistStatus status = Audioplayer_1617162582_2012848529_PlaylistManager.readStatus(cw);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            expandingOrSaving = true;
        }
        return expandingOrSaving;
    }

    /**
     * commit writes synchronously, so the new status is on disk before the broadcast that follows
     * in the caller is sent.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PERSISTENT_PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Makes the playlist current before sending, so a receiver can fetch it with
     * getCurrentPlaylist; only the filename and id travel in the intent.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1617162582_2012848529_PlaylistManager.setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Sent for stale, missing, failed or unreadable files; EXTRA_STATUS says which.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Like the loaded broadcast, but with no filename, since expansion is not tied to a file.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1617162582_2012848529_PlaylistManager.setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Filename and id are added only when non-null: load and save errors carry the filename,
     * expand errors carry the playlist id, and a missing current playlist carries neither.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name lets receivers tell a cancel from a failure, such as
        // CANCELLED_LOADING versus ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

}
