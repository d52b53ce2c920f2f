/*
 * Ends a track-info request that did not succeed. It drops dialog 3 and shows a long toast saying
 * the track info could not be got.
 */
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
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
