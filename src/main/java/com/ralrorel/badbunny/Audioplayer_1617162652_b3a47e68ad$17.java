package com.ralrorel.badbunny;

final class Audioplayer_1617162652_b3a47e68ad$17 implements InfoCallback {
    final Audioplayer_1617162652_b3a47e68ad this$0;

    final AudioItem val$item;

    Audioplayer_1617162652_b3a47e68ad$17(Audioplayer_1617162652_b3a47e68ad this$0,
                                         AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo _trackInfo) {
        this$0.removeDialog(3);
        Audioplayer_1617162652_b3a47e68ad.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        if (_trackInfo != null) {
            this$0.trackArtist = _trackInfo.artist;
            this$0.trackAlbum = _trackInfo.album;
            this$0.trackGenre = _trackInfo.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackPath = val$item.path;
        Audioplayer_1617162652_b3a47e68ad.access$5100(this$0);
        this$0.trackInfoLoaded = true;
        Audioplayer_1617162652_b3a47e68ad.access$5500(this$0);
        this$0.showDialog(2);
    }
}
