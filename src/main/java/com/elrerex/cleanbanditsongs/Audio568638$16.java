package com.elrerex.cleanbanditsongs;

// Handles SHOUTcast metadata results
final class Audio568638$16 implements ShoutcastMetadataTask.LoadListener {
    final Audio568649 owner;
    final AudioItem item;
    Audio568638$16(final Audio568649 audio568638, final AudioItem audioItem) {
        this.owner = audio568638;
        this.item = audioItem;
    }
    
    @Override
    public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
        // The metadata is passed on together with the item it was requested for.
        this.owner.fetchTrackInfo(this.item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String filename, final int what) {
        // Only codes -3 and -1 record the filename in lastErrorHtml; all other codes are ignored.
        if (what == -3 || what == -1) {
            this.owner.lastErrorHtml = filename;
        }
    }
}
