/*
 * Capacity-bounded store of CacheItem records keyed by source URI, each holding a file path, size,
 * status and pinned flag. The backing LinkedHashMap runs in access order, and its
 * removeEldestEntry hook evicts past capacity, deleting a pinned record's file through
 * FileDeleteTask and reporting to deleteCallback. Status changes go to statusListener outside the
 * lock. toJson and fromJson carry the records to and from the files AudioCacheSaver writes and
 * AudioCacheLoader reads.
 */
package com.elrerex.cleanbanditsongs;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's records, keyed by the URI each file comes from. It holds at most capacity records:
 * adding one more drops the least recently used record and deletes its cached file, reporting the
 * outcome to deleteCallback. Methods are synchronized because the saver and updater workers read
 * and change maps that the service changes on the main thread.
 */
public class AudioCacheMap {

    /**
     * Told when the file of an evicted record has been handled; fromUri is the record's key,
     * toPath its path, success the deletion result.
     */
    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /** Shared map that holds nothing: with capacity 0 every record is dropped as it is added. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called after setStatus actually changes a record; null means nobody is told.
     */
    public StatusListener statusListener;

    /**
     * Null after fromJson; evict reads it only when a deletion finishes.
     */
    public DeleteCallback deleteCallback;

    /**
     * Records beyond this count are evicted; e.g. with capacity 2, adding a third key drops the
     * one least recently read or written.
     */
    private final int capacity;

    // Access order, so the eldest entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put; with capacity 3 and a fourth key added, size() is 4 and the
            // eldest record is dropped.
            if (size() > AudioCacheMap.this.capacity) {
                // The record leaves the map whether or not evict deletes a file.
                evict(eldest.getValue());
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    private void evict(final CacheItem item) {
        // An unpinned record, or one with an empty path, is dropped without touching any file.
        if (item.pinned && item.path.length() > 0) {
            // The lambda captures item, so its key and path are still at hand after the record has
            // left the map.
            new FileDeleteTask(success -> {
                // Read at completion: the service may have detached its callback meanwhile.
                final DeleteCallback callback = this.deleteCallback;
                if (callback != null) {
                    callback.onDeleted(item.fileName, item.path, success);
                }
            }).execute(item.path);
        }
    }

    /** The record for key, created with status NONE when there is none. */
    private CacheItem item(String key) {
        // In an access-ordered map, get counts as an access and moves the record to most recently
        // used.
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            // Creating a record can itself evict the eldest one when the map is full.
            this.items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        // containsKey does not count as an access, so it leaves the order unchanged.
        return this.items.containsKey(key);
    }

    /** The live record for key, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = this.items.get(key);
        // A hit returns the live record, so changing it changes the map; a miss gives
        // CacheItem.empty() and adds nothing to the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** Only an actual change is passed to statusListener. */
    public void setStatus(String key, CacheItem.Status status) {
        final StatusListener listener;
        synchronized (this) {
            // Setting a status on an unknown key creates its record, which may evict another.
            final CacheItem item = item(key);
            if (item.status == status) {
                // Setting the status it already has neither changes nor reports anything.
                return;
            }
            item.status = status;
            listener = this.statusListener;
        }
        // The listener was read under the lock but runs after it is released, so the map's lock is
        // not held while the listener runs.
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        // Two steps under separate locks: another thread may see the new size before the new
        // status.
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized boolean isCached(String key) {
        // A missing key reads as not cached, without creating a record.
        return getItem(key).pinned;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).pinned = cached;
    }

    /** The path of key's file, empty when none was set. */
    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * Where FileDownloader writes key's file until it is complete: the path plus ".tmp", the same
     * rule FileDownloader applies to its TO_PATH.
     */
    public synchronized String getTempPath(String key) {
        final String path = getPath(key);
        // An empty path stays empty, e.g. "" gives "", while "/c/a.mp3" gives "/c/a.mp3.tmp".
        return (path.length() > 0) ? path + ".tmp" : "";
    }

    public String getDirectory() {
        return ConnectivityHelper.getCacheDirectory();
    }

    /**
     * A path in the cache directory where no file (nor temp file) exists yet, named after the
     * URI's last segment so the download notification shows a readable name. The URI's hash
     * keeps equal names from different URIs apart; a number is added while the name is taken.
     */
    public String generatePath(String fromUri) {
        // A URI whose path ends in song.mp3 gives song.mp3; when there is no last segment, or it
        // is empty, "audio" is used.
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // The hash appears in hexadecimal, e.g. a prefix 1a2b3c_ gives 1a2b3c_song.mp3.
        final String prefix = Integer.toHexString(fromUri.hashCode()) + "_";
        File file = new File(getDirectory(), prefix + name);
        // Tries prefix_name, then prefix_1_name, prefix_2_name and so on until neither the file
        // nor its .tmp exists. Nothing is created here, so the path stays free only until some
        // file takes it.
        for (int i = 1; file.exists() || new File(file.getPath() + ".tmp").exists(); i++) {
            file = new File(getDirectory(), prefix + i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    /**
     * Takes every record of other, replacing a record under the same key here: the callers merge
     * the map that was in use into one read from a file, and the records in use are the newer.
     */
    public void merge(AudioCacheMap other) {
        // The other map's records are copied out under its own lock, so the two maps' locks are
        // never held at the same time.
        final ArrayList<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                // The record objects themselves are put, so afterwards both maps share them; puts
                // beyond capacity evict from this map.
                this.items.put(item.fileName, item);
            }
        }
    }

    /** The records as JSON, for AudioCacheSaver. */
    synchronized JSONArray toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        // Iteration follows access order, so the file lists records least recently used first, and
        // fromJson re-adds them in that order.
        for (CacheItem item : this.items.values()) {
            array.put(new JSONObject()
                    .put("fileName", item.fileName)
                    .put("status", item.status.name())
                    .put("pinned", item.pinned)
                    .put("path", item.path)
                    .put("size", item.size));
        }
        return array;
    }

    /** A map holding the records written by toJson, for AudioCacheLoader; it has no callbacks. */
    static AudioCacheMap fromJson(JSONArray array) throws JSONException {
        // With more records in the file than this capacity, the first ones are evicted while
        // loading, their files deleted if pinned, with no callback to report it.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final CacheItem item = new CacheItem(object.getString("fileName"));
            // valueOf throws IllegalArgumentException for a status name the enum lacks; the loader
            // reports that as ERROR.
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.pinned = object.getBoolean("pinned");
            item.path = object.getString("path");
            // A missing key or wrongly typed value makes the getters throw JSONException.
            item.size = object.getInt("size");
            map.items.put(item.fileName, item);
        }
        return map;
    }
}
