/*
 * Callback that copies fetched TrackDetails into the Audio568649 screen's track info fields and
 * opens the track-info dialog. With null details it still opens the dialog, showing only the
 * item's title and description.
 */
package com.elrerex.cleanbanditsongs;

final class Audio568649_TrackInfoCallback implements TrackInfoCallback {
    final Audio568649 audio;
    final AudioItem item;

    Audio568649_TrackInfoCallback(Audio568649 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        // The getting-info dialog is closed before anything else changes.
        this.audio.removeDialog(Audio568649.DIALOG_GETTING_METADATA);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // Missing details still open the dialog, with artist, album and year set to empty strings.
        if(details != null) {
        	// Values are copied as given, so a null tag inside non-null details stays null.
        	this.audio.trackInfoArtist = details.artist;
        	this.audio.trackInfoAlbum = details.album;
        	this.audio.trackInfoYear = details.year;
        }
        else {
        	this.audio.trackInfoArtist = "";
        	this.audio.trackInfoAlbum = "";
        	this.audio.trackInfoYear = "";
        }
        // The SHOUTcast field is cleared on every pass through this callback.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // All fields are set before prepareTrackInfo, and only then do the flag, view refresh and
        // the track-info dialog follow.
        this.audio.prepareTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.refreshTrackInfoViews();
        this.audio.showDialog(Audio568649.DIALOG_TRACK_INFO);
    }
}
