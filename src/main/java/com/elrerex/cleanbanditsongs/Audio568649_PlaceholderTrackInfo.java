/*
 * Runnable that fills the Audio568649 screen's track info from the AudioItem alone, blanking the
 * tag and SHOUTcast fields, and opens the track-info dialog.
 */
package com.elrerex.cleanbanditsongs;

final class Audio568649_PlaceholderTrackInfo implements Runnable {
    final Audio568649 audio;
    final AudioItem item;

    Audio568649_PlaceholderTrackInfo(Audio568649 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback without track details: only the title and description come from the item, and
        // the other fields are blank.
        this.audio.removeDialog(Audio568649.DIALOG_GETTING_METADATA);
        this.audio.resetTrackInfo();
        // The views are refreshed here, before the title and description below are assigned.
        this.audio.refreshTrackInfoViews();
        this.audio.trackInfoTitle = this.item.title;
       	this.audio.trackInfoArtist = "";
       	this.audio.trackInfoAlbum = "";
       	this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.prepareTrackInfo();
        // The flag is raised before showDialog, so it is already true when the dialog is created;
        // removeDialog and showDialog require the main thread.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio568649.DIALOG_TRACK_INFO);
    }
}
