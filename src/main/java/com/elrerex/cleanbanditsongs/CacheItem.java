/*
 * A plain mutable record with public fields and no logic; what each field means is set by the
 * cache map and the screen that write it.
 */
package com.elrerex.cleanbanditsongs;

/**
 * One record of an AudioCacheMap. fileName is the key the record is filed under (the URI the
 * audio comes from), which is why callers hand it back to getItemPath. pinned is the map's cached
 * flag: the file at path is complete and kept.
 */
public class CacheItem {

    /**
     * Download states (NONE to ERROR) and the playback marks the screen records (PLAYING to
     * STOPPED).
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName;

    /**
     * Starts at NONE, before any download was asked for.
     */
    public Status status = Status.NONE;

    public boolean pinned;

    /** Path of the cached file; empty until one is generated for a download. */
    public String path = "";

    public int size;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** Stands in for a missing record, so callers can read its fields without a null check. */
    public static CacheItem empty() {
        // Each call builds a new record, so writes to one never reach another.
        return new CacheItem("");
    }
}
