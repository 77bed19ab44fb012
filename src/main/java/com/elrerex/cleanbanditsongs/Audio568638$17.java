package com.elrerex.cleanbanditsongs;

// Show track info once it has been loaded
final class Audio568638$17 implements TrackInfoCallback {
    final Audio568649 owner;
    final AudioItem item;
    Audio568638$17(final Audio568649 audio568638, final AudioItem audioItem) {
        this.owner = audio568638;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // Null details become empty strings, so artist, album and year are never null.
        if (trackDetails != null) {
            this.owner.trackInfoArtist = trackDetails.artist;
            this.owner.trackInfoAlbum = trackDetails.album;
            this.owner.trackInfoYear = trackDetails.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The SHOUTcast field is always cleared on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // All fields are set before prepareTrackInfo and showDialog(2) run.
        this.owner.prepareTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.refreshTrackInfoViews();
        this.owner.showDialog(2);
    }
}
