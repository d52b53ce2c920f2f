package com.caldedex.tibbilqulub;

import android.widget.Toast;

final class Audioplayer_1610174926_8625b0c627$19
    implements Runnable
{

    final AudioplayerActivity player;

    Audioplayer_1610174926_8625b0c627$19(AudioplayerActivity audioplayer_1610174926_8625b0c627)
    {
        player = audioplayer_1610174926_8625b0c627;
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
