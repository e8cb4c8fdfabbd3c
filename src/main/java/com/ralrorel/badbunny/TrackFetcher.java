package com.ralrorel.badbunny;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;

/**
 * Resolves, off the main thread, what to play for an item, or reads its tags, and reports on the
 * main thread. The audio cache's file is taken when the cache holds one for the item's path.
 */
final class TrackFetcher {
    /** Code of onMessage when there is nothing to play. */
    static final int NOTHING_TO_PLAY = -1;

    /** Code of onMessage when the track needs the network and there is none. */
    static final int NO_NETWORK = -3;

    interface TrackCallback {
        void onResult(TrackResult result);

        void onMessage(String message, int code);
    }

    private final Context context;

    /** Null while the cache service is not bound. */
    private final AudioCacheApi cache;

    private final Handler handler = new Handler(Looper.getMainLooper());

    TrackFetcher(final Context context, final AudioCacheApi cache) {
        this.context = context;
        this.cache = cache;
    }

    /**
     * Hands the callback a result or a message, then runs done, both on the main thread.
     */
    void fetch(final AudioItem item, final TrackCallback callback, final Runnable done) {
        new Thread(() -> {
            final String uri = resolve(item);
            final Runnable report;
            if (uri == null) {
                report = () -> callback.onMessage(context.getString(R.string.unable_to_play_track), NOTHING_TO_PLAY);
            } else if (uri.startsWith("http") && !NetworkUtils.isNetworkAvailable()) {
                report = () -> callback.onMessage(context.getString(R.string.no_network), NO_NETWORK);
            } else {
                report = () -> callback.onResult(new TrackResult(uri));
            }
            handler.post(() -> {
                report.run();
                done.run();
            });
        }).start();
    }

    /**
     * Reads the artist, album and genre tags of the item's file, or posts failed when they can't
     * be read.
     */
    void fetchInfo(final AudioItem item, final InfoCallback callback, final Runnable failed) {
        new Thread(() -> {
            final String uri = resolve(item);
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (uri == null) {
                    throw new IllegalArgumentException("no path");
                } else if (uri.startsWith("http")) {
                    retriever.setDataSource(uri, new HashMap<>());
                } else {
                    retriever.setDataSource(uri);
                }
                final TrackInfo info = new TrackInfo(
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
                handler.post(() -> callback.onInfo(info));
            } catch (final RuntimeException e) {
                handler.post(failed);
            } finally {
                try {
                    retriever.release();
                } catch (final Exception e) {
                    // nothing more to free
                }
            }
        }).start();
    }

    /**
     * The cached file's path when the cache has the file, else the item's path; null when the
     * item has no path.
     */
    private String resolve(final AudioItem item) {
        if (item.path == null || item.path.length() == 0) {
            return null;
        }
        if (cache != null && cache.hasCachedFile(item.path) && new File(cache.getCachedFilePath(item.path)).exists()) {
            return cache.getCachedFilePath(item.path);
        }
        return item.path;
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
