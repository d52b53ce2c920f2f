/*
 * Each fetch starts its own thread, so the listener is always called on that thread, not on the
 * caller's. A file already present skips the network entirely.
 */
package com.caldedex.tibbilqulub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fetches a location to a local file on a worker thread. The listener hears one consequence,
 * naming the local file, and then the result that ends the fetch.
 */
final class Downloader
{
	static final int FETCHED = -1;
	static final int FAILED = -2;
	/**
	 * The local file was there already, so nothing was fetched.
	 */
	static final int ALREADY_FETCHED = -3;

	interface DownloadListener
	{
		void onResult (FetchResult result);

		void onConsequence (String filename, int consequence);
	}

	/**
	 * The file is written under a temporary name and renamed once complete, so a failed fetch
	 * leaves nothing at its path.
	 */
	static void fetch (final String location, final File file, final DownloadListener listener)
	{
		new Thread (() ->
		{
			if (file.exists ())
			{
				listener.onConsequence (file.getPath (), ALREADY_FETCHED);
				listener.onResult (FetchResult.DONE);

				return;
			}

			File temp = new File (file.getPath () + ".part");

			try
			{
				// A malformed location or any read or write error is an IOException and ends in
				// the catch below.
				try (InputStream in = new URL (location).openConnection ().getInputStream (); OutputStream out = new FileOutputStream (temp))
				{
					// With a null Progress, the copy runs to the end of the stream.
					FileDownloader.copy (in, out, null);
				}

				// A failed rename is thrown so that it is handled like any other failure: the temp
				// file is removed and FAILED reported.
				if (!temp.renameTo (file))
					throw new IOException ("Unable to write " + file);

				listener.onConsequence (file.getPath (), FETCHED);
				listener.onResult (FetchResult.DONE);
			}
			catch (IOException e)
			{
				temp.delete ();

				listener.onConsequence (file.getPath (), FAILED);
				listener.onResult (FetchResult.FAILED);
			}
		}).start ();
	}
}
