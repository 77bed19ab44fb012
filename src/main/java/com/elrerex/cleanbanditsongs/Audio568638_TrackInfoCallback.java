/*
 * Callback that turns fetched TrackDetails, or their absence, into the owning screen's track info
 * fields and opens the track-info dialog. The title and description always come from the captured
 * item, the tags from the details.
 */
package com.elrerex.cleanbanditsongs;

// Show track info once it has been loaded
final class Audio568638_TrackInfoCallback implements TrackInfoCallback {
    final Audio568649 owner;
    final AudioItem item;
    Audio568638_TrackInfoCallback(final Audio568649 audio, final AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        // The getting-info dialog is removed first, so it is not left over the track-info dialog.
        this.owner.removeDialog(Audio568649.DIALOG_GETTING_METADATA);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // Null details become empty strings, so artist, album and year are never null.
        if (trackDetails != null) {
            // Values are copied as given, so a null tag inside non-null details stays null.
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
        // All fields are set before prepareTrackInfo and showDialog run.
        this.owner.prepareTrackInfo();
        this.owner.showingTrackInfo = true;
        // The views are refreshed only after the flag is set and all fields hold their new values.
        this.owner.refreshTrackInfoViews();
        this.owner.showDialog(Audio568649.DIALOG_TRACK_INFO);
    }
}
