package com.ralrorel.badbunny;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's private files, then broadcasts SAVED, or ERROR when no map is registered or the file
 * can't be written, with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The foreground notification of the saver and the updater. Resource ids lie far above it.
     */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        startForeground(this);
        final String filename = intent.getStringExtra("com.ralrorel.badbunny.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.ralrorel.badbunny.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                action = "com.ralrorel.badbunny.AudioCacheSaver.broadcast.SAVED";
            } catch (final IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    static void write(final Context context, final String filename, final AudioCacheMap map) throws IOException, JSONException {
        final byte[] json = map.toJson().getBytes("UTF-8");
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json);
        }
    }

    /**
     * A service started by startForegroundService must call this soon after it starts.
     */
    static void startForeground(final Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }
}
