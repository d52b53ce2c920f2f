package com.caldedex.tibbilqulub;

final class Audioplayer_1610174926_8625b0c627$16
    implements Downloader.DownloadListener
{

    final AudioplayerActivity player;
    final AudioItem item;

    Audioplayer_1610174926_8625b0c627$16(AudioplayerActivity audioplayer_1610174926_8625b0c627, AudioItem audioitem)
    {
        player = audioplayer_1610174926_8625b0c627;
        
        item = audioitem;
    }

    @Override
    public final void onResult(FetchResult fetchresult)
    {
        player.handleDownloadResult(item, fetchresult);
    }

    @Override
    public final void onConsequence(String message, int code)
    {
        // Only codes -3 and -1 replace the stored message. Other codes leave the previous message
        // in place.
        if (code == -3 || code == -1)
        {
            player.downloadFilename = message;
        }
    }
}
