package com.caldedex.tibbilqulub;

final class PlayerDownloadListener
    implements Downloader.DownloadListener
{

    final AudioplayerActivity player;
    final AudioItem item;

    PlayerDownloadListener(AudioplayerActivity player, AudioItem item)
    {
        this.player = player;
        
        this.item = item;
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
