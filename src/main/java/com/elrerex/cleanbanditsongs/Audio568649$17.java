package com.elrerex.cleanbanditsongs;

final class Audio568649$17 implements TrackInfoCallback {
    final /* synthetic */ Audio568649 audio;
    final /* synthetic */ AudioItem item;

    Audio568649$17(Audio568649 arg2, AudioItem arg3) {
        this.audio = arg2;
        this.item = arg3;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // Missing details still open the dialog, with artist, album and year set to empty strings.
        if(details != null) {
        	this.audio.trackInfoArtist = details.artist;
        	this.audio.trackInfoAlbum = details.album;
        	this.audio.trackInfoYear = details.year;
        }
        else {
        	this.audio.trackInfoArtist = "";
        	this.audio.trackInfoAlbum = "";
        	this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // All fields are set before prepareTrackInfo, and only then do the flag, view refresh and
        // dialog 2 follow.
        this.audio.prepareTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.refreshTrackInfoViews();
        this.audio.showDialog(2);
    }
}
