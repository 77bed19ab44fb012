package com.elrerex.cleanbanditsongs;

// Use placeholder track info
final class Audio568638$18 implements Runnable {
    final Audio568649 owner;
    final AudioItem item;
    Audio568638$18(final Audio568649 audio568638, final AudioItem audioItem) {
        this.owner = audio568638;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        // Gives the same result as null TrackDetails in the callback: title and description come
        // from the item and the other fields are empty. Here the views are refreshed before
        // the fields are set.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.refreshTrackInfoViews();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.prepareTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
