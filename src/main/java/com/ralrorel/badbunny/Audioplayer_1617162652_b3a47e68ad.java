/*
 * onCreate registers one receiver for the playlist manager, AudioService and cache broadcasts,
 * starts and binds AudioCacheService, and asks the manager to load the saved playlist. A loaded or
 * expanded playlist is copied from the manager and listed; a missing one is expanded from the
 * arrays. A tap resolves the track through TrackFetcher and then starts AudioService; its state
 * broadcasts set the play/pause button and move on to the next track. The menu's actions work on
 * the row tapped last.
 */
package com.ralrorel.badbunny;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Audio player screen: lists its playlist, which its PlaylistManager loads or else expands from
 * the player's resource arrays and saves, plays the tapped track through AudioService and offers
 * track info and the audio cache's actions on the selected track. Audioplayer_1617162582_2012848529
 * overrides the hooks that name its own manager and arrays.
 */
public class Audioplayer_1617162652_b3a47e68ad extends AndromoActivity {

    /**
     * Prefix of the manager's extra names; expandPlaylist appends FILES_RES_ID, FILENAME and the
     * rest.
     */
    private static final String EXTRA = "com.ralrorel.badbunny.PlaylistManager.extra.";

    /**
     * Carries STATUS and FILE extras; the receiver turns the status into a row label for that
     * file.
     */
    private static final String CACHE_STATUS_CHANGE = "com.ralrorel.badbunny.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Managed dialog ids: onCreateDialog builds an alert over trackInfoText for this one and an
     * indeterminate progress dialog for DIALOG_READING_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_READING_INFO = 3;

    /**
     * Set by TrackResultCallback for NO_NETWORK and NOTHING_TO_PLAY, cleared when a track starts,
     * and put on screen by showStatus.
     */
    String statusMessage;

    /**
     * This field and the track fields below are filled by TrackInfoCallback or UntaggedTrackInfo,
     * then joined into trackInfoText by composeTrackInfo.
     */
    String trackTitle;

    String trackArtist;

    String trackAlbum;

    String trackGenre;

    String trackComment;

    String trackPath;

    boolean trackInfoLoaded;

    /**
     * Read when the info dialog is built, so each info callback removes that dialog first to make
     * it rebuild with the new text.
     */
    private String trackInfoText;

    private ListView trackList;

    private TextView statusView;

    private TextView nowPlayingView;

    private Button playPauseButton;

    /**
     * Copied from the manager on each PLAYLIST_LOADED or PLAYLIST_EXPANDED; null until then, and
     * every reader checks for that.
     */
    private Playlist playlist;

    /** The cache's word for each track path, from its STATUS_CHANGE broadcasts. */
    private final Map<String, String> cacheStates = new HashMap<>();

    /** The track tapped last, that the menu acts on; -1 for none. */
    private int selected = -1;

    /** The track AudioService holds; -1 for none. */
    private int current = -1;

    /**
     * Mirrors the last AudioService state broadcast; playPause uses it to choose PAUSE or RESUME.
     */
    private boolean playing;

    /**
     * Null until onServiceConnected and after a disconnect; the menu's cache actions return false
     * meanwhile.
     */
    private AudioCacheApi cache;

    private final Receiver receiver = new Receiver();

    private final CacheConnection cacheConnection = new CacheConnection();

    /**
     * Posting to it runs the stream case's info callback on a later turn of the main loop, after
     * showDialog has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Used for the toolbar, the empty playlist's title and the analytics title.
     */
    protected int getTitleResId() {
        return R.string.Audioplayer_1617162652_b3a47e68ad_activity_title;
    }

    /** Files, titles, descriptions and track types, the arrays the manager expands from. */
    protected int[] getTrackArrays() {
        return new int[]{R.array.Audioplayer_1617162652_b3a47e68ad_files,
                R.array.Audioplayer_1617162652_b3a47e68ad_titles,
                R.array.Audioplayer_1617162652_b3a47e68ad_descriptions,
                R.array.Audioplayer_1617162652_b3a47e68ad_track_types};
    }

    /**
     * The component the EXPAND intent is sent to.
     */
    protected Class<?> getManagerClass() {
        return Audioplayer_1617162652_b3a47e68ad_PlaylistManager.class;
    }

    /** The prefix of the manager's actions and broadcasts. */
    protected String getManagerPrefix() {
        return Audioplayer_1617162652_b3a47e68ad_PlaylistManager.getPackagePrefix();
    }

    /**
     * onCreate starts this with the ".playlist" file name; the receiver then acts on the manager's
     * PLAYLIST_ broadcasts.
     */
    protected Intent createLoadIntent(final String filename) {
        return Audioplayer_1617162652_b3a47e68ad_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Held by the manager class, not by this screen; the receiver copies it into playlist.
     */
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1617162652_b3a47e68ad_PlaylistManager.getCurrentPlaylist();
    }

    protected void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1617162652_b3a47e68ad_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /** The saved playlist file, and with another extension the cache file, are named after the class. */
    private String getFileName(final String extension) {
        // For example, getFileName(".playlist") gives "Audioplayer_1617162652_b3a47e68ad.playlist"
        // here and "Audioplayer_1617162582_2012848529.playlist" in the subclass, while
        // getFileName("") gives the bare class name.
        return getClass().getSimpleName() + extension;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audioplayer);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The base class sets the content view and adds the toolbar here, so the title and the
        // findViewById calls must come after it.
        super.onCreate(savedInstanceState);
        setToolbarTitle(getTitleResId());
        trackList = findViewById(R.id.tracks);
        statusView = findViewById(R.id.status);
        nowPlayingView = findViewById(R.id.now_playing);
        playPauseButton = findViewById(R.id.play_pause);
        // A tap both selects the row for the menu and starts resolving it for playback.
        trackList.setOnItemClickListener((parent, view, position, id) -> {
            selected = position;
            fetch(position);
        });
        playPauseButton.setOnClickListener(view -> playPause());
        // With nothing played yet, current is -1, so Next starts track 0; past the last track,
        // fetch does nothing.
        findViewById(R.id.next).setOnClickListener(view -> fetch(current + 1));

        final IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE);
        filter.addAction(CACHE_STATUS_CHANGE);
        // For example, the prefix plus "broadcast.PLAYLIST_LOADED"; all three replies of this
        // player's manager are registered.
        for (final String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(getManagerPrefix() + "broadcast." + name);
        }
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists it; the
        // AudioService broadcasts carry no category and match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the services start, so no reply is sent while no receiver is
        // listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Started as well as bound, so a download outlives this screen.
        startService(new Intent("com.ralrorel.badbunny.AudioCache.action.START", null, this, AudioCacheService.class));
        // The binder arrives in CacheConnection, which stores it as cache.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The manager's answer, loaded or not, comes back to the receiver.
        startService(createLoadIntent(getFileName(".playlist")));
    }

    @Override
    protected void onDestroy() {
        // Matches the registration and binding in onCreate; the started cache service keeps
        // running.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * With no saved playlist, an empty one becomes current and the manager expands it from this
     * player's arrays and saves it, for the next start to load.
     */
    private void expandPlaylist() {
        setCurrentPlaylist(new Playlist.PlaylistExpander(getFileName(""), getString(getTitleResId())).build());
        final int[] arrays = getTrackArrays();
        // Explicit intent to the manager class, with the action named from its prefix.
        final Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, this, getManagerClass());
        // These indexes follow the order of getTrackArrays.
        intent.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(EXTRA + "FILENAME", getFileName(".playlist"));
        // With FILENAME set to the same ".playlist" name that onCreate loads, the next start can
        // load this playlist.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** One row a track: its title, and the cache's word for it if any. */
    private void showTracks() {
        // With no playlist yet this gives zero rows and an empty list.
        final String[] rows = new String[playlist != null ? playlist.titles.length : 0];
        for (int i = 0; i < rows.length; i++) {
            // A label appears only when the cache's FILE extra equals the track's path; for a
            // title "Intro" with label w the row reads "Intro (w)".
            final String state = cacheStates.get(playlist.files[i]);
            rows[i] = state == null ? playlist.titles[i] : playlist.titles[i] + " (" + state + ")";
        }
        // A new adapter each time, so the whole list is rebuilt on every change.
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private AudioItem getItem(final int position) {
        // Assumes titles, files and trackTypes have the same length; callers check the position
        // only against files.length.
        return new AudioItem(playlist.titles[position], playlist.files[position], playlist.trackTypes[position], position);
    }

    /** Resolves the track at position through TrackFetcher; a position past the end does nothing. */
    private void fetch(final int position) {
        // For example, with 3 tracks, fetch(3) after the last one finishes does nothing, so
        // playback stops.
        if (playlist != null && position >= 0 && position < playlist.files.length) {
            final AudioItem item = getItem(position);
            // A new fetcher for each request; TrackResultCallback keeps the item so play knows its
            // position and title.
            new TrackFetcher(this, cache).fetch(item, new TrackResultCallback(item), this::showStatus);
        }
    }

    private void play(final AudioItem item, final TrackResult result) {
        // statusView keeps its old text until showStatus runs again.
        statusMessage = null;
        current = item.position;
        nowPlayingView.setText(item.title);
        // The position travels with the track so AudioService can report it back in its state
        // broadcasts.
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_POSITION, item.position)
                .putExtra(AudioService.EXTRA_URI, result.uri));
    }

    private void playPause() {
        // Nothing held yet: plays the selected row, or track 0 when selected is -1.
        if (current < 0) {
            fetch(Math.max(selected, 0));
        } else {
            startService(new Intent(playing ? AudioService.ACTION_PAUSE : AudioService.ACTION_RESUME, null, this, AudioService.class));
        }
    }

    private void showStatus() {
        statusView.setText(statusMessage);
    }

    private void composeTrackInfo() {
        // The arguments must stay in this order, which the string resource's placeholders follow.
        trackInfoText = getString(R.string.track_info_text, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
    }

    /** Shows progress dialog 3 and reads the selected track's tags; a stream has none to read. */
    private void showTrackInfo(final AudioItem item) {
        // The progress dialog stays up until the info callback or TrackInfoError removes it.
        showDialog(DIALOG_READING_INFO);
        if (item.isStream()) {
            handler.post(new UntaggedTrackInfo(item));
        } else {
            // TrackInfoCallback takes the tags; TrackInfoError runs if they can't be read.
            new TrackFetcher(this, cache).fetchInfo(item, new TrackInfoCallback(item),
                    new TrackInfoError());
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == DIALOG_READING_INFO) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        } else if (id == DIALOG_TRACK_INFO) {
            // The message is fixed when the dialog is built, hence the removeDialog calls before
            // each show.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Other ids fall through to the platform default.
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.audioplayer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int id = menuItem.getItemId();
        // Every action here needs a valid selected row; without one the item goes to the default
        // handling.
        if (playlist == null || selected < 0 || selected >= playlist.files.length) {
            return super.onOptionsItemSelected(menuItem);
        }
        final AudioItem item = getItem(selected);
        // Track info needs no cache; the actions below do.
        if (id == R.id.action_track_info) {
            showTrackInfo(item);
        } else if (cache == null) {
            return false;
        } else if (id == R.id.action_download) {
            // Arguments follow AudioCacheApi.download: the path, no overwrite, no autoplay and no
            // autoplay intent.
            cache.download(item.path, false, false, null);
        } else if (id == R.id.action_delete_download) {
            cache.deleteCachedFile(item.path);
        } else if (id == R.id.action_cancel_download) {
            cache.cancelDownloadRequest(item.path);
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(getTitleResId());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audioplayer";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** The manager's, AudioService's and the cache's local broadcasts. */
    private final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (AudioService.BROADCAST_STATE.equals(action)) {
                final String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                // Any other state, FINISHED included, clears playing, so the button shows play.
                playing = AudioService.STATE_PLAYING.equals(state);
                playPauseButton.setText(playing ? R.string.pause : R.string.play);
                if (AudioService.STATE_FINISHED.equals(state)) {
                    // Auto-advance; past the last track fetch does nothing.
                    fetch(current + 1);
                }
            } else if (CACHE_STATUS_CHANGE.equals(action)) {
                final String status = intent.getStringExtra("com.ralrorel.badbunny.extra.STATUS");
                final String file = intent.getStringExtra("com.ralrorel.badbunny.extra.FILE");
                // QUEUED and DOWNLOADING share one label; any other status removes the label.
                if ("QUEUED".equals(status) || "DOWNLOADING".equals(status)) {
                    cacheStates.put(file, getString(R.string.track_downloading));
                } else if ("DOWNLOADED".equals(status)) {
                    cacheStates.put(file, getString(R.string.track_downloaded));
                } else {
                    cacheStates.remove(file);
                }
                showTracks();
            } else if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                // The rest are PLAYLIST_LOADED and PLAYLIST_EXPANDED, after which the manager's
                // current playlist is the one to show.
                playlist = getCurrentPlaylist();
                showTracks();
            }
        }
    }

    /** Takes the bound AudioCacheService and selects this player's cache file. */
    private final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Unchecked cast: the service's binder has to be a ServiceBinder over AudioCacheApi.
            cache = ((ServiceBinder<AudioCacheApi>) binder).getService();
            // For example "Audioplayer_1617162652_b3a47e68ad.cache" here, so each player keeps its
            // own cache file.
            cache.selectCacheFile(getFileName(".cache"));
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // The menu's cache actions then return false until the service connects again.
            cache = null;
        }
    }

    /**
     * Keeps the item it was created for and forwards each track result for that item to the owner.
     */
    private final class TrackResultCallback implements TrackFetcher.TrackCallback {
        final AudioItem item;

        TrackResultCallback(AudioItem audioItem) {
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackResult result) {
            play(item, result);
        }

        @Override
        public final void onMessage(String s, int code) {
            // Only NO_NETWORK and NOTHING_TO_PLAY update the status message; every other code is
            // ignored.
            if (code == TrackFetcher.NO_NETWORK || code == TrackFetcher.NOTHING_TO_PLAY) {
                statusMessage = s;
            }
        }
    }

    private final class TrackInfoCallback implements InfoCallback {
        final AudioItem item;

        TrackInfoCallback(AudioItem audioItem) {
            this.item = audioItem;
        }

        @Override
        public final void onInfo(TrackInfo trackInfo) {
            // The info dialog is removed as well so it is rebuilt with the new text.
            removeDialog(DIALOG_READING_INFO);
            removeDialog(DIALOG_TRACK_INFO);
            trackTitle = item.title;
            // Without tags, artist, album and genre come out blank.
            if (trackInfo != null) {
                trackArtist = trackInfo.artist;
                trackAlbum = trackInfo.album;
                trackGenre = trackInfo.genre;
            } else {
                trackArtist = "";
                trackAlbum = "";
                trackGenre = "";
            }
            trackComment = "";
            trackPath = item.path;
            composeTrackInfo();
            trackInfoLoaded = true;
            showStatus();
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    private final class UntaggedTrackInfo implements Runnable {
        final AudioItem item;

        UntaggedTrackInfo(AudioItem audioItem) {
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Same fields as the info callback, but artist, album and genre are always blank. Here
            // showStatus runs before the fields are set.
            removeDialog(DIALOG_READING_INFO);
            removeDialog(DIALOG_TRACK_INFO);
            showStatus();
            trackTitle = item.title;
            trackArtist = "";
            trackAlbum = "";
            trackGenre = "";
            trackComment = "";
            trackPath = item.path;
            composeTrackInfo();
            trackInfoLoaded = true;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    private final class TrackInfoError implements Runnable {
        @Override
        public final void run() {
            // Removes the progress dialog and shows a long toast instead of the track info dialog.
            removeDialog(DIALOG_READING_INFO);
            Toast.makeText(Audioplayer_1617162652_b3a47e68ad.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
