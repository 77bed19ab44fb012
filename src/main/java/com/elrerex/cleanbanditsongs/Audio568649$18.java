package com.elrerex.cleanbanditsongs;

final class Audio568649$18 implements Runnable {
    final /* synthetic */ Audio568649 audio;
    final /* synthetic */ AudioItem item;

    Audio568649$18(Audio568649 arg2, AudioItem arg3) {
        this.audio = arg2;
        this.item = arg3;
    }

    @Override
    public final void run() {
        // Fallback without track details: only the title and description come from the item, and
        // the other fields are blank.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.refreshTrackInfoViews();
        this.audio.trackInfoTitle = this.item.title;
       	this.audio.trackInfoArtist = "";
       	this.audio.trackInfoAlbum = "";
       	this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.prepareTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
