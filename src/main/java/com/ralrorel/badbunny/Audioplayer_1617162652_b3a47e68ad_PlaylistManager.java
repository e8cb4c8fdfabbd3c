/*
 * Runs playlist loading, expanding and saving one intent at a time on a worker thread, and reports
 * each outcome through local broadcasts and a status stored in shared preferences. onHandleIntent
 * picks the branch from the intent's action. Loading and saving go through a
 * Playlist.PlaylistLoader, and expanding adds tracks from resource string arrays to the current
 * playlist through a Playlist.PlaylistExpander. A successful load or expansion is kept in a static
 * field that other classes read through getCurrentPlaylist, and AudioService is told about it
 * before the broadcast goes out. A cancel intent is caught in onStartCommand on the main thread,
 * so it can mark a running loader or expander while the worker is busy.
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

public class Audioplayer_1617162652_b3a47e68ad_PlaylistManager extends IntentService {
    public Audioplayer_1617162652_b3a47e68ad_PlaylistManager() {
        super("Audioplayer_1617162652_b3a47e68ad_PlaylistManager");
    }

    /**
     * The ACTION_ strings choose the branch in onHandleIntent; ACTION_CANCEL is acted on earlier,
     * in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.ralrorel.badbunny.Audioplayer_1617162652_b3a47e68ad.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.ralrorel.badbunny.Audioplayer_1617162652_b3a47e68ad.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.ralrorel.badbunny.Audioplayer_1617162652_b3a47e68ad.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.ralrorel.badbunny.Audioplayer_1617162652_b3a47e68ad.PlaylistManager.action.CANCEL";

    /**
     * The BROADCAST_ actions go out through LocalBroadcastManager, so only receivers in this
     * process get them; NOT_LOADED and ERROR also carry the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ralrorel.badbunny.Audioplayer_1617162652_b3a47e68ad.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralrorel.badbunny.Audioplayer_1617162652_b3a47e68ad.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralrorel.badbunny.Audioplayer_1617162652_b3a47e68ad.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.ralrorel.badbunny.Audioplayer_1617162652_b3a47e68ad.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "com.ralrorel.badbunny.Audioplayer_1617162652_b3a47e68ad.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_FILENAME is used both on incoming intents and on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.ralrorel.badbunny.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.ralrorel.badbunny.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.ralrorel.badbunny.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.ralrorel.badbunny.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralrorel.badbunny.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralrorel.badbunny.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralrorel.badbunny.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.ralrorel.badbunny.PlaylistManager.extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralrorel.badbunny.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * setStatus writes the status under this file and key, so the static helpers can read it
     * without a service instance.
     */
    private static final String PREFS_NAME = "com.ralrorel.badbunny.Audioplayer_1617162652_b3a47e68ad.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";


    /**
     * A max age of 0 makes loadPlaylist read the file however old its saved time is.
     */
    static Intent createLoadIntent(final Context context, final String playlistFile) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617162652_b3a47e68ad_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Holds the last status set; the broadcasts send its name and onDestroy checks it. It is
     * volatile because onDestroy runs on the main thread while the handlers run on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load and save; onStartCommand and onDestroy may mark it CANCELLED from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a cancel intent and never cleared in this class, so for the rest of this instance
     * every later load ends as CANCELLED_LOADING and every expand ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances; broadcastPlaylistLoaded, broadcastPlaylistExpanded and
     * setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1617162652_b3a47e68ad_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they show the last status written even after the
     * service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent; otherwise valueOf maps the stored name back to the
     * enum.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            if (status != null) {
                result = status;
            }
        }

        return result;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1617162652_b3a47e68ad_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Yields "com.ralrorel.badbunny.Audioplayer_1617162652_b3a47e68ad.PlaylistManager.", the
     * prefix shared by the ACTION_ and BROADCAST_ strings.
     */
    public static String getPackagePrefix() {
        return new StringBuilder("com.ralrorel.badbunny.Audioplayer_1617162652_b3a47e68ad.").append("PlaylistManager").append('.').toString();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched in onCreate, before any intent is handled, because every broadcast helper uses
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel intent is still passed on to super, so it is queued and reaches onHandleIntent,
        // which does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so that isLoadingOrExpanding reports it while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist;
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);

                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename gives ERROR_LOADING at once, with no loader created.
                if ((playlistFile == null) || ("".equals(playlistFile))) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFile, null);
                } else {
                    playlist = loadPlaylist(playlistFile, maxAgeInMillisecs);

                    // Cancellation is checked after loadPlaylist returns and wins over its result.
                    // The status it set, even FRESH, is overwritten, although AudioService may
                    // already have been given the playlist.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistFile, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, playlistFile);
                    } else {
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                        // or still LOADING when the loader was cancelled or reported failure
                        // without throwing.
                        broadcastPlaylistNotLoaded(playlistFile);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a current playlist; without one it ends in ERROR_EXPANDING with
                // neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist currentPlaylist = Audioplayer_1617162652_b3a47e68ad_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.playlistId;

                    Playlist expandedPlaylist = null;

                    // Each of the four id extras must name a string-array resource, since
                    // getStringArray is called on all of them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String expandedPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, because "".equals(null) is false, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = ((!"".equals(expandedPlaylistFile)) && (intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false)));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.playlistId);
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel
                            // it.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.name);

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);

                                final String[] titles = res.getStringArray(titlesResId);

                                final String[] descriptions = res.getStringArray(descriptionsResId);

                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander is given the current playlist's tracks before
                                // addTracks takes the four resource arrays.
                                expander.files = currentPlaylist.files;
                                expander.titles = currentPlaylist.titles;
                                expander.descriptions = currentPlaylist.descriptions;
                                expander.trackTypes = currentPlaylist.trackTypes;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins even when a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist before the broadcast, which
                        // replaces this manager's static playlist with it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            this.broadcastPlaylistExpanded(expandedPlaylist);
                        }

                        // Saving runs after the expanded broadcast, so receivers see EXPANDED
                        // before SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedPlaylistFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets its own status and sends its own broadcast.
                savePlaylist(Audioplayer_1617162652_b3a47e68ad_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a write in progress is not
        // marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && ((loader != null) && ((loader.isRunning()) ||
                (loader.isPending())))) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Age is the time taken before open minus the loader's saved time. With a max age of 86400000
     * and a file saved 25 hours earlier, age 90000000 exceeds it, so the status is STALE and null
     * is returned without reading. A saved time in the future gives a negative age and is also
     * STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long timestamp = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        final long age = timestamp - loader.savedTimeMillis;

                        if ((maxAgeInMillisecs > 0) && ((age < 0) || (age > maxAgeInMillisecs))) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService is told here, before the caller checks for cancellation
                            // and before the loaded broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success it broadcasts SAVED and returns early; an IOException falls through to
     * ERROR_SAVING and the error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String saveToPlaylistFilename) {
        if ((playlist == null) || (saveToPlaylistFilename == null) || ("".equals(saveToPlaylistFilename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(saveToPlaylistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, saveToPlaylistFilename);

                setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(saveToPlaylistFilename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(saveToPlaylistFilename, null);
        }
    }

    /**
     * The field is set before any broadcast because the broadcasts read status.name().
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(final String statusPref, final PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusPref, status.name());

                // commit writes synchronously, so a readStatus right after it sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before sending, so receivers calling
            // getCurrentPlaylist get the new one.
            Audioplayer_1617162652_b3a47e68ad_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before sending, as in broadcastPlaylistLoaded.
            Audioplayer_1617162652_b3a47e68ad_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and the playlist id are added only when non-null; EXTRA_STATUS is always
     * present.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
