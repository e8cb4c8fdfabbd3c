package com.ralrorel.badbunny;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the cache file FILENAME into a map and registers it (AudioCacheService.putCacheMap) before
 * it broadcasts LOADED; a missing file gives FILE_NOT_FOUND and an unreadable one ERROR. Every
 * reply carries the request's extras, so MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.ralrorel.badbunny.extra.FILENAME");
        String action = "com.ralrorel.badbunny.AudioCacheLoader.broadcast.ERROR";
        try {
            final AudioCacheMap map = read(this, filename);
            if (map == null) {
                action = "com.ralrorel.badbunny.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                action = "com.ralrorel.badbunny.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (final IOException | JSONException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    /**
     * The map saved in the private file filename, or null when there is no such file.
     */
    static AudioCacheMap read(final Context context, final String filename) throws IOException, JSONException {
        if (!context.getFileStreamPath(filename).exists()) {
            return null;
        }
        final StringBuilder json = new StringBuilder();
        try (Reader in = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
            final char[] buffer = new char[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                json.append(buffer, 0, read);
            }
        }
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.addJson(json.toString());
        return map;
    }
}
