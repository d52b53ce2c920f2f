/*
 * Runnable that sets the owning activity's track title and location from the audio item and blanks
 * artist, album, year and comment. It first closes dialog 3, stops the loading animation and calls
 * setRequestedOrientation, then updates the service, marks the info loaded and shows dialog 2.
 */
package com.caldedex.tibbilqulub;

final class ResetTrackRunnable implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;

    ResetTrackRunnable(AudioplayerActivity audioplayer, AudioItem item) {
        super();
        owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopLoadingAnimation();
        owner.setRequestedOrientation();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackLocation = item.location;
        owner.updateServiceTrackInfo();
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}
