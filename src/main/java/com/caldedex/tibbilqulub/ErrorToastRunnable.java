package com.caldedex.tibbilqulub;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audioplayer_1610174926_2af1036d8c owner;

    ErrorToastRunnable(Audioplayer_1610174926_2af1036d8c audioplayer) {
        super();
        owner = audioplayer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
