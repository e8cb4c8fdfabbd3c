package com.ralrorel.badbunny;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * On SET_DOWNLOADED, marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and saves that file, then broadcasts SAVED, or ERROR, with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        AudioCacheSaver.startForeground(this);
        if (!"com.ralrorel.badbunny.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.ralrorel.badbunny.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.ralrorel.badbunny.extra.KEY");
        final String path = intent.getStringExtra("com.ralrorel.badbunny.extra.PATH");
        String action = "com.ralrorel.badbunny.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = AudioCacheLoader.read(this, filename);
            }
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // The map keeps the name; the file lies in the cache directory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            action = "com.ralrorel.badbunny.AudioCacheUpdater.broadcast.SAVED";
        } catch (final IOException | JSONException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
