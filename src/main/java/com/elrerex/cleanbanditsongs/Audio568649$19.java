package com.elrerex.cleanbanditsongs;

import android.widget.Toast;

final class Audio568649$19 implements Runnable {
    final /* synthetic */ Audio568649 audio;

    Audio568649$19(Audio568649 arg1) {
        this.audio = arg1;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, then a long toast reports the failure.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
