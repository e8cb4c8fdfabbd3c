/*
 * Holds one playlist and the two helpers that make one: PlaylistExpander gathers metadata and
 * track arrays and build() turns them into a Playlist, while PlaylistLoader saves a Playlist as
 * one JSON object in app-private storage and rebuilds it through an expander. Loading is two calls
 * in order, open to parse the file and read to make the Playlist; saving needs the loader built
 * with a playlist. The loader's state and the expander's flags are volatile so another thread can
 * poll them while work runs.
 */
package com.ralrorel.badbunny;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A playlist: its metadata and its tracks as four parallel arrays (files, titles, descriptions and
 * track types), track i being index i of each.
 */
public class Playlist {
    final String playlistId;

    final String name;

    final String author;

    final String category;

    final String description;

    final String imageUrl;

    /**
     * Index i of files, titles, descriptions and trackTypes describes one track; addTracks keeps
     * the four aligned only when each call passes arrays of equal length.
     */
    final String[] files;

    final String[] titles;

    final String[] descriptions;

    final String[] trackTypes;

    /**
     * Private, so a Playlist comes only from PlaylistExpander.build.
     */
    private Playlist(final PlaylistExpander expander) {
        this.playlistId = expander.playlistId;
        this.name = expander.name;
        this.author = expander.author;
        this.category = expander.category;
        this.description = expander.description;
        this.imageUrl = expander.imageUrl;
        // The expander's array references are taken as they stand; a later addTracks on the same
        // expander swaps in new arrays and leaves this playlist's tracks unchanged.
        this.files = expander.files;
        this.titles = expander.titles;
        this.descriptions = expander.descriptions;
        this.trackTypes = expander.trackTypes;
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private files. The file
     * holds the save time, the metadata and the four track arrays.
     */
    static class PlaylistLoader {
        /**
         * PENDING until open or write starts, then RUNNING and FINISHED or FAILED; CANCELLED comes
         * only from assigning state directly, and setState never leaves it.
         */
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Written from the main thread to cancel a load running on a worker thread. */
        volatile State state = State.PENDING;

        /** When the opened file was written, in System.currentTimeMillis() terms. */
        long savedTimeMillis;

        private Playlist playlist;

        /**
         * Null until open parses a file, so read must follow a successful open.
         */
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Throws FileNotFoundException when no such file was saved, and IOException when it can't
         * be parsed.
         */
        void open(final Context context, final String filename) throws IOException {
            // Marks the load as running before touching the file; a cancel made earlier stays in
            // place.
            setState(State.RUNNING);
            try {
                // A missing file throws FileNotFoundException, an IOException, so it reaches the
                // second catch; readAll closes the stream it reads even when reading fails.
                json = new JSONObject(readAll(context.openFileInput(filename)));
                // The save stamp is required: a file without it fails as a whole, its
                // JSONException wrapped in an IOException below.
                savedTimeMillis = json.getLong("savedTimeMillis");
                setState(State.FINISHED);
            } catch (final JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            } catch (final IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        /**
         * Returns the playlist of the file open has opened.
         */
        Playlist read(final Context context) throws IOException {
            try {
                // playlistId, name and the four track arrays are required, so getString or
                // getJSONArray throw without them; the other four metadata fields fall back to
                // null, matching write, which leaves null values out through putOpt.
                final PlaylistExpander expander =
                        new PlaylistExpander(json.getString("playlistId"), json.getString("name"));
                expander.author = json.optString("author", null);
                expander.category = json.optString("category", null);
                expander.description = json.optString("description", null);
                expander.imageUrl = json.optString("imageUrl", null);
                expander.files = toArray(json.getJSONArray("files"));
                expander.titles = toArray(json.getJSONArray("titles"));
                expander.descriptions = toArray(json.getJSONArray("descriptions"));
                expander.trackTypes = toArray(json.getJSONArray("trackTypes"));
                // No addTracks call here, so the arrays read from the file become the playlist's
                // arrays; on success the state keeps the FINISHED set by open.
                return expander.build();
            } catch (final JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Saves the playlist given to the constructor, stamped with the current time.
         */
        void write(final Context context, final String filename) throws IOException {
            setState(State.RUNNING);
            try {
                // The stamp taken here is what open later exposes as savedTimeMillis; required
                // fields go in with put, optional ones with putOpt, which omits nulls.
                final JSONObject out = new JSONObject()
                        .put("savedTimeMillis", System.currentTimeMillis())
                        .put("playlistId", playlist.playlistId)
                        .put("name", playlist.name)
                        .putOpt("author", playlist.author)
                        .putOpt("category", playlist.category)
                        .putOpt("description", playlist.description)
                        .putOpt("imageUrl", playlist.imageUrl)
                        .put("files", toJson(playlist.files))
                        .put("titles", toJson(playlist.titles))
                        .put("descriptions", toJson(playlist.descriptions))
                        .put("trackTypes", toJson(playlist.trackTypes));
                // MODE_PRIVATE replaces any existing file of the same name instead of appending,
                // and the bytes are written as UTF-8, the charset readAll decodes with.
                final OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                setState(State.FINISHED);
            } catch (final JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            }
        }

        /** A cancel stays a cancel whatever the worker does after it. */
        private void setState(final State state) {
            if (this.state != State.CANCELLED) {
                this.state = state;
            }
        }

        /**
         * Collects the whole stream in 8 KiB reads and decodes once at the end, so a multibyte
         * character split across two reads still decodes; the finally lets open pass
         * openFileInput's stream inline.
         */
        private static String readAll(final InputStream stream) throws IOException {
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                stream.close();
            }
        }

        private static JSONArray toJson(final String[] values) {
            final JSONArray array = new JSONArray();
            for (final String value : values) {
                array.put(value);
            }
            return array;
        }

        /**
         * Rebuilds the array in file order; with toJson this round-trips each of the four track
         * arrays index for index, keeping them aligned.
         */
        private static String[] toArray(final JSONArray array) throws JSONException {
            final String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
            return values;
        }
    }

    /**
     * Builds a playlist from seeded metadata and tracks, to which addTracks appends more.
     */
    static class PlaylistExpander {
        private final String playlistId;

        private final String name;

        String author;

        String category;

        String description;

        String imageUrl;

        /**
         * Start empty so concat needs no null check and an expander built without addTracks yields
         * a playlist with zero tracks.
         */
        String[] files = new String[0];

        String[] titles = new String[0];

        String[] descriptions = new String[0];

        String[] trackTypes = new String[0];

        private volatile boolean cancelled;

        private volatile boolean running;

        private volatile boolean done;

        PlaylistExpander(final String playlistId, final String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Appends the given tracks after the seeded ones.
         */
        PlaylistExpander addTracks(final String[] files, final String[] titles,
                                   final String[] descriptions, final String[] trackTypes) {
            // running is true only while the four arrays are being replaced; once any addTracks
            // call finishes, done stays true and isPending returns false.
            running = true;
            // Each concat makes a new array: 2 seeded files plus 3 added give 5, the added ones at
            // indices 2 to 4.
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, trackTypes);
            running = false;
            done = true;
            return this;
        }

        Playlist build() {
            return new Playlist(this);
        }

        /**
         * Only sets the flag; within this class it changes only what isCancelled and isPending
         * return, so callers poll isCancelled.
         */
        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return running;
        }

        /**
         * A new expander is pending; after any addTracks or after cancel it is not.
         */
        boolean isPending() {
            return !running && !done && !cancelled;
        }

        /**
         * Arrays.copyOf pads the copy with nulls up to the new length, and arraycopy then
         * overwrites that tail with the added elements.
         */
        private static String[] concat(final String[] seeded, final String[] added) {
            final String[] all = Arrays.copyOf(seeded, seeded.length + added.length);
            System.arraycopy(added, 0, all, seeded.length, added.length);
            return all;
        }
    }
}
