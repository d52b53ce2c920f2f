package com.caldedex.tibbilqulub;

/**
 * Passes download results and filenames for one item back to the owning activity.
 */
final class AudioItemDownloadListener implements Downloader.DownloadListener
{
	@Override
	public final void onResult (FetchResult result)
	{
		owner.handleDownloadResult (item, result);
	}

	@Override
	public final void onConsequence (String filename, int consequence)
	{
		switch (consequence)
		{
			// Only ALREADY_FETCHED and FETCHED record the filename on the owner. All other
			// consequences are ignored.
			case Downloader.ALREADY_FETCHED:
			case Downloader.FETCHED:
				owner.downloadFilename = filename;
				break;
		}
	}
	
	AudioItemDownloadListener (AudioplayerActivity owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final AudioplayerActivity owner;
	final AudioItem item;
}
