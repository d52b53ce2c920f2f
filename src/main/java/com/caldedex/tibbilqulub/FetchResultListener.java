package com.caldedex.tibbilqulub;

final class FetchResultListener implements Fetcher.DownloadListener {
    final Audioplayer_1610174926_2af1036d8c owner;
    final AudioItem item;

    FetchResultListener(Audioplayer_1610174926_2af1036d8c audioplayer, AudioItem item) {
        super();
        owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void onError(String brokenLink, int errorCode) {
        if (errorCode == -3 ||
            errorCode == -1) {
            owner.brokenLink = brokenLink;
        }
    }

    @Override
    public final void onResult(FetchResult result) {
        Audioplayer_1610174926_2af1036d8c.applyFetchResult(owner, item, result);
    }
}
