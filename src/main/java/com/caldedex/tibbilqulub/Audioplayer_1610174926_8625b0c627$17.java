package com.caldedex.tibbilqulub;

final class Audioplayer_1610174926_8625b0c627$17
    implements TrackInfoListener
{

    final AudioplayerActivity player;
    final AudioItem item;

    Audioplayer_1610174926_8625b0c627$17(AudioplayerActivity audioplayer_1610174926_8625b0c627, AudioItem audioitem)
    {
        player = audioplayer_1610174926_8625b0c627;
        
        item = audioitem;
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
        player.updateServiceTrackInfo();
        // Set after the fields are filled, so anything reading the flag sees complete values.
        player.trackInfoLoaded = true;
        player.setRequestedOrientation();
        player.showDialog(2);
    }
}
