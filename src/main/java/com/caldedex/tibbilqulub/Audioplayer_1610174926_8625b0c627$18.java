package com.caldedex.tibbilqulub;

final class Audioplayer_1610174926_8625b0c627$18
    implements Runnable
{

    final Audioplayer_1610174926_8625b0c627 player;
    final AudioItem item;

    Audioplayer_1610174926_8625b0c627$18(Audioplayer_1610174926_8625b0c627 audioplayer_1610174926_8625b0c627, AudioItem audioitem)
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
        Audioplayer_1610174926_8625b0c627.access$5300(player);
        Audioplayer_1610174926_8625b0c627.access$5500(player);
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackDescription = item.description;
        Audioplayer_1610174926_8625b0c627.access$5100(player);
        // Set only after every field has been assigned.
        player.trackInfoLoaded = true;
        player.showDialog(2);
    }
}
