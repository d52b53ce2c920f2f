/*
 * Shows dialog 2 for a track using only the item's title and description. It clears the loading
 * state, blanks every tag field, passes the fields to the service and marks the info as loaded,
 * ending exactly as a null track-info result would.
 */
package com.caldedex.tibbilqulub;

final class TrackDialogRunnable
    implements Runnable
{

    final AudioplayerActivity player;
    final AudioItem item;

    TrackDialogRunnable(AudioplayerActivity player, AudioItem item)
    {
        this.player = player;
        
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same outcome as the track-info callback receiving null. All tag fields are blanked, and
        // only the item's title and description are kept.
        player.removeDialog(3);
        player.stopLoadingAnimation();
        // Unlike the track-info listener, this sets the orientation before the fields rather than
        // after them.
        player.setRequestedOrientation();
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackDescription = item.description;
        player.updateServiceTrackInfo();
        // Set only after every field has been assigned.
        player.trackInfoLoaded = true;
        player.showDialog(2);
    }
}
