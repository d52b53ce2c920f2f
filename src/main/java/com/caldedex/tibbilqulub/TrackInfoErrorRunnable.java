/*
 * Runnable that closes the owner activity's dialog 3 and shows a long toast saying the track info
 * could not be obtained.
 */
package com.caldedex.tibbilqulub;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	@Override
	public final void run ()
	{
		owner.removeDialog (3);

		Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	}
	
	TrackInfoErrorRunnable (AudioplayerActivity owner)
	{
		this.owner = owner;
	}

	final AudioplayerActivity owner;
}
