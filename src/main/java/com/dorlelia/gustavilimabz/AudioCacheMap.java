/*
 * Holds one cache's items keyed by URL, in insertion order. obtain adds a missing item, then trim
 * drops the eldest entries past the capacity, deleting each one's file and telling deleteCallback.
 * Access to the items is under this object's lock, except inside read, whose map no other thread
 * holds yet. setStatus calls the status listener after the lock is released. read and write
 * convert the whole map to and from a JSON array in private app files, and a map built by read
 * gets AudioCacheService.defaultCacheSize() as its capacity.
 */
package com.dorlelia.gustavilimabz;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache by URL, oldest first. Past its capacity the oldest item is
 * dropped and its file deleted. Its index is a JSON file in the app's private files.
 */
public class AudioCacheMap {

    /** Told of the file deleted for an item dropped past the capacity. */
    public interface CacheDeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, obtain adds an item and trim removes it at once: size 1 is more than 0.
     * Setters on EMPTY therefore change a detached item and store nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both fields are copied to a local before use, so a concurrent change to null cannot break
     * the call.
     */
    public volatile StatusListener statusListener;
    public volatile CacheDeleteCallback deleteCallback;

    private final int capacity;
    /**
     * The default LinkedHashMap keeps insertion order and get does not reorder, so the eldest
     * entry is the first one added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, CacheDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** The cache's folder: under the app's cache folder, which java.io.tmpdir names on Android. */
    static File directory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache");
    }

    /** The file that holds the audio of url once downloaded. */
    static String fileFor(String url) {
        String name = url.replaceAll("[^A-Za-z0-9.]", "_");
        return new File(directory(), Integer.toHexString(url.hashCode()) + "_"
                + name.substring(Math.max(0, name.length() - 40))).getAbsolutePath();
    }

    /** Adds the items of other that this map lacks, and takes its kept files. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Copies other under other's own lock, so that lock is held only briefly.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // A missing item is added. An existing one is replaced only when other's copy is
            // pinned and this one is not, and a copy is stored so the two maps share no item.
            if (mine == null || (!mine.pinned && entry.getValue().pinned)) {
                items.put(entry.getKey(), entry.getValue().copy());
            }
        }
        // New keys are appended and replaced keys keep their place, so this trim drops this map's
        // oldest entries first.
        trim();
    }

    private synchronized Map<String, CacheItem> snapshot() {
        return new LinkedHashMap<>(items);
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An unknown URL gives CacheItem.empty() and adds nothing to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    /**
     * Callers hold the lock, or own a map no other thread can reach yet.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            // Once an item is added, trimming may drop older entries; with a capacity of at least
            // one, the new entry is last and survives.
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Stops once the size is at most the capacity or the entries run out.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            // Removing through the iterator avoids a ConcurrentModificationException.
            it.remove();
            String path = eldest.getValue().filePath;
            // A file is deleted, and the callback told, only when the path is non-empty and the
            // file exists; success is what delete returned.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                boolean success = new File(path).delete();
                CacheDeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(eldest.getKey(), path, success);
                }
            }
        }
    }

    public void setStatus(String url, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(url);
            // Compared under the lock, so the listener fires only on a real change; a new item is
            // compared against a fresh CacheItem's status.
            changed = item.status != status;
            item.status = status;
        }
        // Called outside the lock, so a listener that calls back into this map does not run while
        // the lock is held.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setCached(String url, boolean cached) {
        obtain(url).pinned = cached;
    }

    public synchronized boolean isCached(String url) {
        return getItem(url).pinned;
    }

    public synchronized void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    public void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        // Progress and status are set under two separate locks, so another thread can see the new
        // progress with the old status.
        setProgress(url, progress);
        setStatus(url, status);
    }

    public String getDirectory() {
        return directory().getAbsolutePath();
    }

    public synchronized String getFilePath(String url) {
        return getItem(url).filePath;
    }

    /**
     * Derived from the URL alone, not from the stored filePath.
     */
    public String getTempFilePath(String url) {
        return fileFor(url) + ".part";
    }

    /**
     * Records nothing; setFilePath stores the path on the item.
     */
    public String createFilePath(String url) {
        return fileFor(url);
    }

    public synchronized void setFilePath(String url, String path) {
        obtain(url).filePath = path;
    }

    /** Reads an index file; a missing one throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file, and it passes through so
        // AudioCacheLoader can report it separately.
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // A URL repeated in the array updates the same item. Because trimming runs as
                // entries are read, an index longer than the capacity drops its first entries and
                // deletes their files.
                CacheItem item = map.obtain(o.getString("url"));
                item.pinned = o.getBoolean("pinned");
                item.filePath = o.getString("filePath");
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.progress = o.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache index " + fileName, e);
        }
    }

    void write(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterates a snapshot, so no lock is held while the JSON is built or the file is
            // written.
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("url", entry.getKey()).put("pinned", item.pinned)
                        .put("filePath", item.filePath).put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any previous index file with this content.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
