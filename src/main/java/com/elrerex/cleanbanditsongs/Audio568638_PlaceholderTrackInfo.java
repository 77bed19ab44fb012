/*
 * Runnable that fills the owning Audio568649 screen's track info fields from the AudioItem alone
 * and opens the track-info dialog, for when no fetched details are used.
 */
package com.elrerex.cleanbanditsongs;

// Use placeholder track info
final class Audio568638_PlaceholderTrackInfo implements Runnable {
    /**
     * Fields are written straight into the owner, and removeDialog and showDialog are Activity
     * calls, so this runs on the main thread.
     */
    final Audio568649 owner;
    final AudioItem item;
    Audio568638_PlaceholderTrackInfo(final Audio568649 audio, final AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Gives the same result as null TrackDetails in the callback: title and description come
        // from the item and the other fields are empty. Here the views are refreshed before
        // the fields are set.
        this.owner.removeDialog(Audio568649.DIALOG_GETTING_METADATA);
        this.owner.resetTrackInfo();
        this.owner.refreshTrackInfoViews();
        // Only title and description carry data; every other field is set to an empty string,
        // never left null.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.prepareTrackInfo();
        // The flag is raised before showDialog, so it is already true when the dialog is created.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio568649.DIALOG_TRACK_INFO);
    }
}
