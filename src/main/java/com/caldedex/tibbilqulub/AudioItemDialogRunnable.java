/*
 * Runnable that fills the owner activity's track fields from an AudioItem alone, with artist,
 * album, genre and comment left empty. It then pushes them to the service, marks the info loaded,
 * and replaces dialog 3 with dialog 2.
 */
package com.caldedex.tibbilqulub;

final class AudioItemDialogRunnable implements Runnable
{
	@Override
	public final void run ()
	{
		owner.removeDialog (3);

		owner.stopLoadingAnimation ();
		owner.setRequestedOrientation ();

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		
		owner.updateServiceTrackInfo ();
		
		owner.trackInfoLoaded = true;
		
		owner.showDialog (2);
	}
	
	AudioItemDialogRunnable (AudioplayerActivity owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	final AudioplayerActivity owner;
	final AudioItem item;
}
