/*
 * Single callback through which a track's tags reach the player.
 */
package com.caldedex.tibbilqulub;

/**
 * Receives a track's tags on the UI thread, or null when its file has none.
 */
interface TrackInfoListener
{
	void onTrackInfo (TrackInfo result);
}
