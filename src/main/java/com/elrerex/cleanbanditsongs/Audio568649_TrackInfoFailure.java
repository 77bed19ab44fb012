/*
 * Runnable for a failed track info lookup: it closes the getting-info dialog and leaves all track
 * info fields untouched.
 */
package com.elrerex.cleanbanditsongs;

import android.widget.Toast;

final class Audio568649_TrackInfoFailure implements Runnable {
    final Audio568649 audio;

    Audio568649_TrackInfoFailure(Audio568649 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The getting-info dialog is removed first, then a long toast reports the failure.
        this.audio.removeDialog(Audio568649.DIALOG_GETTING_METADATA);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
