/*
 * A one-method callback reporting a cache record's key and its new status.
 */
package com.elrerex.cleanbanditsongs;

/**
 * Told of every status change in an AudioCacheMap, with the key of the record that changed.
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.Status status);
}
