/*
 * Base of the background title reads: a subclass supplies doInBackground for its kind of source,
 * and this class hands the resulting ShoutcastInfo to the listener given at construction.
 */
package com.elrerex.cleanbanditsongs;

import android.os.AsyncTask;

/**
 * A background read of one track's metadata. The screen keeps the running task in a field of this
 * type whatever the source, so it can cancel it; a cancelled task hands on nothing.
 */
abstract class MetadataFetchTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {
    private final DecoderListener listener;

    MetadataFetchTask(DecoderListener listener) {
        this.listener = listener;
    }

    @Override
    protected final void onPostExecute(ShoutcastInfo info) {
        // AsyncTask runs this on the main thread and only for a task that was not cancelled.
        this.listener.got(info);
    }
}
