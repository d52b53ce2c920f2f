/*
 * Callback that copies looked-up track info into the owner activity. The title and description
 * come from the item, and artist, album and genre come from the result, or are empty strings when
 * the result is null. It then updates the service, marks the info loaded, and replaces dialog 3
 * with dialog 2.
 */
package com.caldedex.tibbilqulub;

final class AudioItemTrackInfoListener implements TrackInfoListener
{
	@Override
	public final void onTrackInfo (TrackInfo result)
	{
		owner.removeDialog (3);

		owner.stopLoadingAnimation ();

		owner.trackTitle = item.title;

		if (result != null)
		{
			owner.trackArtist = result.artist;
			owner.trackAlbum = result.album;
			owner.trackGenre = result.genre;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}

		owner.trackComment = "";
		owner.trackDescription = item.description;

		owner.updateServiceTrackInfo ();

		owner.trackInfoLoaded = true;

		owner.setRequestedOrientation ();

		owner.showDialog (2);
	}

	AudioItemTrackInfoListener (AudioplayerActivity owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final AudioplayerActivity owner;
	final AudioItem item;
}
