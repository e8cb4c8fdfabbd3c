package com.ralrorel.badbunny;

/**
 * Keeps the item it was created for and forwards each track result for that item to the owner.
 */
final class Audioplayer_1617162652_b3a47e68ad$16 implements TrackFetcher.TrackCallback {
    final Audioplayer_1617162652_b3a47e68ad this$0;

    final AudioItem val$item;

    Audioplayer_1617162652_b3a47e68ad$16(Audioplayer_1617162652_b3a47e68ad this$0,
                                         AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        Audioplayer_1617162652_b3a47e68ad.access$3300(this$0, val$item, result);
    }

    @Override
    public final void onMessage(String s, int code) {
        // Only codes -3 and -1 update the status message; every other code is ignored.
        if ((code == (-3)) || (code == (-1))) {
            this$0.statusMessage = s;
        }
    }
}
