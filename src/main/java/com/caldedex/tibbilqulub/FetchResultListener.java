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
    public final void onConsequence(String brokenLink, int errorCode) {
        if (errorCode == -3 ||
            errorCode == -1) {
            owner.downloadFilename = brokenLink;
        }
    }

    @Override
    public final void onResult(FetchResult result) {
        owner.handleDownloadResult(item, result);
    }
}
