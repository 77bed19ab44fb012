/*
 * A single-method callback that hands fetched stream info back to its requester.
 */
package com.elrerex.cleanbanditsongs;

/** Receives the result of a MetadataFetchTask: the info read, or ShoutcastInfo.empty(). */
interface DecoderListener {
    void got(ShoutcastInfo info);
}
