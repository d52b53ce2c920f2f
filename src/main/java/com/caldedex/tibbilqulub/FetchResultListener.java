/*
 * Download listener tied to one audio item: onConsequence stores the filename on the owning
 * activity, and onResult passes the item and the result to the activity's handleDownloadResult.
 */
package com.caldedex.tibbilqulub;

final class FetchResultListener implements Downloader.DownloadListener {
    final AudioplayerActivity owner;
    final AudioItem item;

    FetchResultListener(AudioplayerActivity audioplayer, AudioItem item) {
        super();
        owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void onConsequence(String filename, int consequence) {
        // Any other consequence code leaves downloadFilename unchanged.
        if (consequence == Downloader.ALREADY_FETCHED ||
            consequence == Downloader.FETCHED) {
            owner.downloadFilename = filename;
        }
    }

    @Override
    public final void onResult(FetchResult result) {
        owner.handleDownloadResult(item, result);
    }
}
