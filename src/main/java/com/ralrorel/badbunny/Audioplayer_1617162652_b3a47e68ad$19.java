package com.ralrorel.badbunny;

import android.widget.Toast;

final class Audioplayer_1617162652_b3a47e68ad$19 implements Runnable {
    final Audioplayer_1617162652_b3a47e68ad this$0;

    Audioplayer_1617162652_b3a47e68ad$19(Audioplayer_1617162652_b3a47e68ad this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast instead of dialog 2.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
