/*
 * Reads the title tag of one bundled audio file in the background and passes it, wrapped in a
 * ShoutcastInfo, to the base task's listener. A file the decoder cannot read gives an empty info.
 * Only the first descriptor passed to execute is read.
 */
package com.elrerex.cleanbanditsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the title tag of a bundled asset file. The task closes the descriptor it is handed. */
final class LocalFileMetadataTask extends MetadataFetchTask<AssetFileDescriptor> {

    LocalFileMetadataTask(DecoderListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can cover a stretch of a larger file, so the offset and length
            // limit the read to this asset's bytes.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return ShoutcastInfo.ofTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            // The decoder refuses a file it cannot read.
            return ShoutcastInfo.empty();
        } finally {
            // Release and close each have their own try, so a failing release still lets the
            // descriptor close.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
