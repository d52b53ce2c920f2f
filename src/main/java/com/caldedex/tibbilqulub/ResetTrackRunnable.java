package com.caldedex.tibbilqulub;

final class ResetTrackRunnable implements Runnable {
    final Audioplayer_1610174926_2af1036d8c owner;
    final AudioItem item;

    ResetTrackRunnable(Audioplayer_1610174926_2af1036d8c audioplayer, AudioItem item) {
        super();
        owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1610174926_2af1036d8c.resetTrackState(owner);
        Audioplayer_1610174926_2af1036d8c.refreshTrackDialog(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackLocation = item.location;
        Audioplayer_1610174926_2af1036d8c.updateTrackViews(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
