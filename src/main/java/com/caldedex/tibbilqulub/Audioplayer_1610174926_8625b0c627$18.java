package com.caldedex.tibbilqulub;

final class Audioplayer_1610174926_8625b0c627$18
    implements Runnable
{

    final AudioplayerActivity player;
    final AudioItem item;

    Audioplayer_1610174926_8625b0c627$18(AudioplayerActivity audioplayer_1610174926_8625b0c627, AudioItem audioitem)
    {
        player = audioplayer_1610174926_8625b0c627;
        
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same outcome as the track-info callback receiving null. All tag fields are blanked, and
        // only the item's title and description are kept.
        player.removeDialog(3);
        player.stopLoadingAnimation();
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
