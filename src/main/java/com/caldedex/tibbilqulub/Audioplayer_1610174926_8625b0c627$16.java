package com.caldedex.tibbilqulub;

final class Audioplayer_1610174926_8625b0c627$16
    implements Downloader.DownloadListener
{

    final Audioplayer_1610174926_8625b0c627 player;
    final AudioItem item;

    Audioplayer_1610174926_8625b0c627$16(Audioplayer_1610174926_8625b0c627 audioplayer_1610174926_8625b0c627, AudioItem audioitem)
    {
        player = audioplayer_1610174926_8625b0c627;
        
        item = audioitem;
    }

    @Override
    public final void onFetched(FetchResult fetchresult)
    {
        Audioplayer_1610174926_8625b0c627.access$3300(player, item, fetchresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 replace the stored message. Other codes leave the previous message
        // in place.
        if (code == -3 || code == -1)
        {
            player.downloadStatusMessage = message;
        }
    }
}
