package com.elrerex.cleanbanditsongs;

import android.widget.Toast;

// Show message if no metadata
final class Audio568638$19 implements Runnable {
    final Audio568649 owner;
    Audio568638$19(final Audio568649 audio568638) {
        this.owner = audio568638;
    }
    
    @Override
    public final void run() {
        // Only removes dialog 3 and shows a toast; the track info fields are left as they were.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
