package com.ralrorel.badbunny;

import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by key (the track's URI), oldest first. Past maxSize the oldest item is dropped
 * and its file deleted. The service and the helper services reach one map from several threads,
 * so the items are only touched under the map's lock.
 */
class AudioCacheMap {

    interface FileDeleteCallback {
        void onFileDeleted(String key, String filepath, boolean success);
    }

    /**
     * Holds nothing: with a size of 0 every item it is given is dropped at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheStatusListener statusListener;
    public FileDeleteCallback deleteCallback;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(final int maxSize, final FileDeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The item for key, added when it is missing.
     */
    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            add(key, item);
        }
        return item;
    }

    /**
     * Puts the item as the newest, then drops the oldest past maxSize, deleting their files.
     */
    private void add(final String key, final CacheItem item) {
        items.remove(key);
        items.put(key, item);
        final Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > maxSize) {
            final Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            if (entry.getValue().downloaded && entry.getValue().fileName.length() > 0) {
                final File file = new File(getDirectory(), entry.getValue().fileName);
                final boolean success = file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onFileDeleted(entry.getKey(), file.getAbsolutePath(), success);
                }
            }
        }
    }

    synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    /**
     * The live item, or an empty one for a key the map does not hold.
     */
    synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getState(final String key) {
        return getItem(key).status;
    }

    void setState(final String key, final CacheItem.Status state) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = obtain(key);
            changed = item.status != state;
            item.status = state;
        }
        final AudioCacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    void update(final String key, final int buffered, final CacheItem.Status state) {
        synchronized (this) {
            obtain(key).buffered = buffered;
        }
        setState(key, state);
    }

    synchronized void setProgress(final String key, final int progress) {
        obtain(key).progress = progress;
    }

    synchronized void setDownloaded(final String key, final boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    /**
     * True when the item's download finished into a named file (which may since have gone).
     */
    synchronized boolean hasFile(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    synchronized String getFileName(final String key) {
        return getItem(key).fileName;
    }

    synchronized void setFileName(final String key, final String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * A new file name for key that no other file has, with the extension of its URI.
     */
    String newFileName(final String key) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
    }

    /**
     * The directory plus the item's file name, or "" when it has none.
     */
    synchronized String getFilePath(final String key) {
        final String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    /**
     * The cached files live in the app's private files, where only this map removes them.
     */
    String getDirectory() {
        return new File(NetworkUtils.context.getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * Takes over the other map's items; for a key both hold, the other map's item wins.
     */
    void merge(final AudioCacheMap other) {
        final Map<String, CacheItem> taken;
        synchronized (other) {
            taken = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : taken.entrySet()) {
                add(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The items, oldest first, as the JSON text the cache files hold.
     */
    synchronized String toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                    .put("downloaded", item.downloaded).put("progress", item.progress)
                    .put("buffered", item.buffered).put("status", item.status.name()));
        }
        return array.toString();
    }

    /**
     * Adds the items of a text written by toJson.
     */
    synchronized void addJson(final String json) throws JSONException {
        final JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final CacheItem item = obtain(object.getString("key"));
            item.fileName = object.getString("fileName");
            item.downloaded = object.getBoolean("downloaded");
            item.progress = object.getInt("progress");
            item.buffered = object.getInt("buffered");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
        }
    }
}
