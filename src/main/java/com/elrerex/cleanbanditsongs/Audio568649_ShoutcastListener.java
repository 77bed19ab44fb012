/*
 * Listener given to ShoutcastMetadataTask for one AudioItem: a load forwards the SHOUTcast info
 * with that item to fetchTrackInfo, and an error with code -3 or -1 is kept in lastErrorHtml.
 */
package com.elrerex.cleanbanditsongs;

// Called when loader finished
final class Audio568649_ShoutcastListener implements ShoutcastMetadataTask.LoadListener {
    final Audio568649 audio;
    final AudioItem item;

    Audio568649_ShoutcastListener(Audio568649 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void onLoaded(ShoutcastInfo info) {
        // The item captured at construction goes along, so the info is matched to the track it was
        // requested for.
        this.audio.fetchTrackInfo(this.item, info);
    }

    @Override public final void onError(String errorHtml, int errorCode) {
        // Only codes -3 and -1 store the error HTML; any other code is ignored and leaves
        // lastErrorHtml as it was.
        if(errorCode == -3 || errorCode == -1)
            this.audio.lastErrorHtml = errorHtml;
    }
}
