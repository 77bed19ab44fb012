package com.elrerex.cleanbanditsongs;

// Use placeholder track info
final class Audio568638$18 implements Runnable {
    final Audio568638 owner;
    final AudioItem item;
    Audio568638$18(final Audio568638 audio568638, final AudioItem audioItem) {
        this.owner = audio568638;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        // Gives the same result as null TrackDetails in the callback: title and description come
        // from the item and the other fields are empty. Here the service is unregistered before
        // the fields are set.
        this.owner.removeDialog(3);
        this.owner.cleanUpTrackInfoLoader();
        this.owner.unregisterAudioService();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.createTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
