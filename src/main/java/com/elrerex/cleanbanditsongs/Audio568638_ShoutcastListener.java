/*
 * Listener given to ShoutcastMetadataTask for one AudioItem: a successful load hands the SHOUTcast
 * info and that item to the owner's fetchTrackInfo, and an error with code -3 or -1 stores the
 * error HTML on the owner.
 */
package com.elrerex.cleanbanditsongs;

// Handles SHOUTcast metadata results
final class Audio568638_ShoutcastListener implements ShoutcastMetadataTask.LoadListener {
    final Audio568649 owner;
    /**
     * Captured at construction, so the loaded info is always passed on with the item it was
     * requested for.
     */
    final AudioItem item;
    Audio568638_ShoutcastListener(final Audio568649 audio, final AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
        // The metadata is passed on together with the item it was requested for.
        this.owner.fetchTrackInfo(this.item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String errorHtml, final int errorCode) {
        // Only codes -3 and -1 record the error HTML in lastErrorHtml; all other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastErrorHtml = errorHtml;
        }
    }
}
