/*
 * Forwards one track's download callbacks to the player activity. Every result goes to
 * handleDownloadResult together with the item this listener was made for. The name of a file
 * fetched now, or fetched earlier, is stored in the player's downloadFilename.
 */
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
    public final void onConsequence(String filename, int consequence)
    {
        // Only ALREADY_FETCHED and FETCHED replace the stored filename. Other consequences leave
        // the previous filename in place.
        if (consequence == Downloader.ALREADY_FETCHED || consequence == Downloader.FETCHED)
        {
            player.downloadFilename = filename;
        }
    }
}
