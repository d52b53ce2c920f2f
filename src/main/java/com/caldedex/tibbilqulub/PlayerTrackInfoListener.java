/*
 * Receives a track's tags and fills the player activity's track fields from them and from the
 * item. It then passes those fields to the service, marks the info as loaded, calls
 * setRequestedOrientation and shows dialog 2. First it ends the loading state by stopping the
 * animation and removing dialog 3. TrackDialogRunnable reaches the same outcome as a null result,
 * but sets the orientation before the fields.
 */
package com.caldedex.tibbilqulub;

final class PlayerTrackInfoListener
    implements TrackInfoListener
{

    final AudioplayerActivity player;
    final AudioItem item;

    PlayerTrackInfoListener(AudioplayerActivity player, AudioItem item)
    {
        this.player = player;
        
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        player.removeDialog(3);
        player.stopLoadingAnimation();
        player.trackTitle = item.title;
        // Without track info, artist, album and genre become empty strings rather than null. The
        // title and description always come from the item.
        if (trackinfo != null)
        {
            player.trackArtist = trackinfo.artist;
            player.trackAlbum = trackinfo.album;
            player.trackGenre = trackinfo.genre;
        } else
        {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }
        // The comment is always cleared, whatever the track info holds.
        player.trackComment = "";
        player.trackDescription = item.description;
        // Called only once every track field holds this track's values.
        player.updateServiceTrackInfo();
        // Set after the fields are filled, so anything reading the flag sees complete values.
        player.trackInfoLoaded = true;
        player.setRequestedOrientation();
        player.showDialog(2);
    }
}
