package com.elrerex.cleanbanditsongs;

// Called when loader finished
final class Audio568649$16 implements com.elrerex.cleanbanditsongs.ShoutcastMetadataTask.LoadListener {
    final /* synthetic */ Audio568649 audio;
    final /* synthetic */ AudioItem item;

    Audio568649$16(Audio568649 arg3, AudioItem arg4) {
        audio = arg3;
        item = arg4;
    }

    @Override public final void onLoaded(ShoutcastInfo info) {
        this.audio.fetchTrackInfo(this.item, info);
    }

    @Override public final void onError(String errorHtml, int errorCode) {
        // Only codes -3 and -1 store the error HTML; any other code is ignored and leaves
        // lastErrorHtml as it was.
        if(errorCode == -3 || errorCode == -1)
            this.audio.lastErrorHtml = errorHtml;
    }
}
