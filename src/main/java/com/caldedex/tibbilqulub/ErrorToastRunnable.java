/*
 * Runnable that removes the owner activity's dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.caldedex.tibbilqulub;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final AudioplayerActivity owner;

    ErrorToastRunnable(AudioplayerActivity audioplayer) {
        super();
        owner = audioplayer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
