/*
 * Track-info listener for one audio item that closes dialog 3, stops the loading animation, copies
 * artist, album and year from the received TrackInfo onto the owning activity along with the
 * item's title and location, then updates the service, marks the info loaded and shows dialog 2.
 */
package com.caldedex.tibbilqulub;

final class TrackInfoCallback implements TrackInfoListener {
    final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoCallback(AudioplayerActivity audioplayer, AudioItem item) {
        super();
        owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopLoadingAnimation();
        owner.trackTitle = item.title;
        // A null TrackInfo blanks artist, album and year, which leaves the same fields
        // ResetTrackRunnable sets.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum =  "";
            owner.trackYear =  "";
        }
        // The comment field is cleared in both cases, and TrackInfo is never read for it.
        owner.trackComment = "";
        owner.trackLocation = item.location;
        owner.updateServiceTrackInfo();
        owner.trackInfoLoaded = true;
        owner.setRequestedOrientation();
        owner.showDialog(2);
    }
}
