package com.ralrorel.badbunny;

final class Audioplayer_1617162652_b3a47e68ad$18 implements Runnable {
    final Audioplayer_1617162652_b3a47e68ad this$0;

    final AudioItem val$item;

    Audioplayer_1617162652_b3a47e68ad$18(Audioplayer_1617162652_b3a47e68ad this$0,
                                         AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same fields as the info callback, but artist, album and genre are always blank. Here
        // access$5500 runs before the fields are set.
        this$0.removeDialog(3);
        Audioplayer_1617162652_b3a47e68ad.access$5300(this$0);
        Audioplayer_1617162652_b3a47e68ad.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackPath = val$item.path;
        Audioplayer_1617162652_b3a47e68ad.access$5100(this$0);
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }
}
