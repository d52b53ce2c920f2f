package com.caldedex.tibbilqulub;

final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1610174926_2af1036d8c owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1610174926_2af1036d8c audioplayer, AudioItem item) {
        super();
        owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1610174926_2af1036d8c.resetTrackState(owner);
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum =  "";
            owner.trackYear =  "";
        }
        owner.trackComment = "";
        owner.trackLocation = item.location;
        Audioplayer_1610174926_2af1036d8c.updateTrackViews(owner);
        owner.trackInfoReady = true;
        Audioplayer_1610174926_2af1036d8c.refreshTrackDialog(owner);
        owner.showDialog(2);
    }
}
