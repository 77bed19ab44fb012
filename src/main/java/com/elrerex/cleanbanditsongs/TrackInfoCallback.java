/*
 * A single-method callback through which track details, possibly null, arrive.
 */
package com.elrerex.cleanbanditsongs;

/** Receives a track's details; null details mean none were found. */
interface TrackInfoCallback {
    void onTrackInfo(TrackDetails details);
}
