/*
 * Runnable for a failed track info lookup: it closes the getting-info dialog and shows a long
 * toast with the unable_to_get_track_info text.
 */
package com.elrerex.cleanbanditsongs;

import android.widget.Toast;

// Show message if no metadata
final class Audio568638_TrackInfoFailure implements Runnable {
    final Audio568649 owner;
    Audio568638_TrackInfoFailure(final Audio568649 audio) {
        this.owner = audio;
    }
    
    @Override
    public final void run() {
        // Only removes the getting-info dialog and shows a toast; the track info fields are left
        // as they were.
        this.owner.removeDialog(Audio568649.DIALOG_GETTING_METADATA);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
