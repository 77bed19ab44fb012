/*
 * Reads the title tag of the audio at one URL in the background. The listener gets an empty
 * ShoutcastInfo when the address cannot be reached or decoded.
 */
package com.elrerex.cleanbanditsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the title tag of a remote audio file. */
final class RemoteMetadataTask extends MetadataFetchTask<String> {

    RemoteMetadataTask(DecoderListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the variant with headers accepts a network address.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return ShoutcastInfo.ofTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            // The decoder refuses a file it cannot reach or read.
            return ShoutcastInfo.empty();
        } finally {
            try {
                // Runs on both the success and the failure path.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
