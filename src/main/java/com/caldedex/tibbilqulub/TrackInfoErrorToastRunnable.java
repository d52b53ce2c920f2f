package com.caldedex.tibbilqulub;

import android.widget.Toast;

final class TrackInfoErrorToastRunnable
    implements Runnable
{

    final AudioplayerActivity player;

    TrackInfoErrorToastRunnable(AudioplayerActivity player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the message is shown.
        player.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
