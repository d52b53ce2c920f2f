/*
 * Holds a playlist in memory and builds one in either of two ways. PlaylistLoader reads a file
 * written by its own save, stored as one JSON object with a tracks array. PlaylistExpander
 * assembles a playlist from parallel string arrays plus metadata. Both keep a LoadState in a
 * volatile field and check for CANCELLED between steps, so a cancelled run ends with null rather
 * than a partial playlist. A loader must be opened before read returns anything, and only a loader
 * built with a playlist can save.
 */
package com.caldedex.tibbilqulub;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and title, its metadata and its tracks in order.
 */
public class Playlist
{
	Playlist (String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	/**
	 * Only id and title are fixed at construction. Every other metadata field may stay null, and
	 * save then leaves its key out of the file.
	 */
	final String id;
	final String title;
	String description;
	String copyright;
	String author;
	String imageUrl;
	String imageName;
	String category;
	String defaultArtist;
	String defaultGenre;
	String defaultAlbum;
	String defaultArtwork;
	String info;
	String filesManifestHash;
	String options;
	/**
	 * When the playlist's file was written; 0 for a playlist that was never saved.
	 */
	long timestamp;
	/**
	 * Filled in order by read or build. The list object itself never changes, only its contents.
	 */
	final List<AudioItem> tracks = new ArrayList<> ();

	/**
	 * Reads and writes one playlist file, as JSON, in the app's files directory.
	 */
	static final class PlaylistLoader
	{
		/**
		 * A loader starts PENDING and moves through RUNNING to DONE or FAILED. It has no cancel
		 * method, so CANCELLED comes only through the package-visible state field.
		 */
		enum LoadState
		{
			PENDING,
			RUNNING,
			DONE,
			CANCELLED,
			FAILED
		}

		/**
		 * Used for reading. Save needs the playlist given to the other constructor.
		 */
		PlaylistLoader ()
		{
		}

		PlaylistLoader (Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file and takes its timestamp. A file that is not a playlist leaves the loader
		 * FAILED; one that can't be read throws.
		 */
		void open (Context context, String filename) throws IOException
		{
			// A loader cancelled before opening stays CANCELLED and reads nothing, so a later read
			// returns null.
			if (isCancelled ())
				return;

			state = LoadState.RUNNING;

			String text;

			try (InputStream in = context.openFileInput (filename))
			{
				// Taken only after openFileInput succeeds, so a missing file throws before any
				// timestamp is recorded.
				timestamp = context.getFileStreamPath (filename).lastModified ();

				ByteArrayOutputStream bytes = new ByteArrayOutputStream ();

				FileDownloader.copy (in, bytes, null);

				// Decoded as UTF-8, the same encoding save writes with.
				text = bytes.toString ("UTF-8");
			}
			catch (IOException e)
			{
				// A cancel set in the meantime is not overwritten by FAILED. The exception is
				// rethrown either way.
				if (!isCancelled ())
					state = LoadState.FAILED;

				throw e;
			}

			try
			{
				// Bad JSON is not thrown: the state becomes FAILED and no json is kept. On a fresh
				// loader, read then returns null, so callers check hasFailed.
				json = new JSONObject (text);

				if (!isCancelled ())
					state = LoadState.DONE;
			}
			catch (JSONException e)
			{
				if (!isCancelled ())
					state = LoadState.FAILED;
			}
		}

		/**
		 * Returns the playlist of the opened file, or null when nothing was opened or the loader
		 * was cancelled.
		 */
		Playlist read (Context context) throws IOException
		{
			if ((json == null) || isCancelled ())
				return null;

			try
			{
				Playlist result = new Playlist (text (json, "id"), text (json, "title"));

				result.description = text (json, "description");
				result.copyright = text (json, "copyright");
				result.author = text (json, "author");
				result.imageUrl = text (json, "imageUrl");
				result.imageName = text (json, "imageName");
				result.category = text (json, "category");
				result.defaultArtist = text (json, "defaultArtist");
				result.defaultGenre = text (json, "defaultGenre");
				result.defaultAlbum = text (json, "defaultAlbum");
				result.defaultArtwork = text (json, "defaultArtwork");
				result.info = text (json, "info");
				result.filesManifestHash = text (json, "filesManifestHash");
				result.options = text (json, "options");
				result.timestamp = timestamp;

				// A file without a tracks array fails here. The JSONException becomes an
				// IOException after the state is set to FAILED.
				JSONArray tracks = json.getJSONArray ("tracks");

				// The cancel check runs before each track, so a long list stops early. The return
				// below then yields null instead of the partial list.
				for (int i = 0; (i < tracks.length ()) && !isCancelled (); i++)
				{
					JSONObject track = tracks.getJSONObject (i);

					result.tracks.add (new AudioItem (text (track, "location"), text (track, "title"), text (track, "description"), text (track, "type")));
				}

				return isCancelled () ? null : result;
			}
			catch (JSONException e)
			{
				// Set even when the loader was cancelled, unlike the failure paths in open.
				state = LoadState.FAILED;

				throw new IOException (e);
			}
		}

		void save (Context context, String filename) throws IOException
		{
			// There is no cancel check here, so a save always runs.
			state = LoadState.RUNNING;

			// MODE_PRIVATE replaces any existing file of that name rather than appending to it.
			try (OutputStream out = context.openFileOutput (filename, Context.MODE_PRIVATE))
			{
				JSONObject result = new JSONObject ();

				result.put ("id", playlist.id);
				result.put ("title", playlist.title);
				// In org.json a null value removes the key. A null field is therefore absent from
				// the file, and text turns it back into null on read.
				result.put ("description", playlist.description);
				result.put ("copyright", playlist.copyright);
				result.put ("author", playlist.author);
				result.put ("imageUrl", playlist.imageUrl);
				result.put ("imageName", playlist.imageName);
				result.put ("category", playlist.category);
				result.put ("defaultArtist", playlist.defaultArtist);
				result.put ("defaultGenre", playlist.defaultGenre);
				result.put ("defaultAlbum", playlist.defaultAlbum);
				result.put ("defaultArtwork", playlist.defaultArtwork);
				result.put ("info", playlist.info);
				result.put ("filesManifestHash", playlist.filesManifestHash);
				result.put ("options", playlist.options);

				JSONArray tracks = new JSONArray ();

				for (AudioItem item : playlist.tracks)
					tracks.put (new JSONObject ().put ("location", item.location).put ("title", item.title).put ("description", item.description).put ("type", item.type));

				result.put ("tracks", tracks);

				// Written as UTF-8 in one call, matching the decoding in open.
				out.write (result.toString ().getBytes ("UTF-8"));

				state = LoadState.DONE;
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;

				throw new IOException (e);
			}
		}

		boolean isPending ()
		{
			return state == LoadState.PENDING;
		}

		boolean isRunning ()
		{
			return state == LoadState.RUNNING;
		}

		boolean isCancelled ()
		{
			return state == LoadState.CANCELLED;
		}

		boolean hasFailed ()
		{
			return state == LoadState.FAILED;
		}

		/**
		 * A missing key and a JSON null both read as null, which is how save writes a null field.
		 */
		private static String text (JSONObject json, String key)
		{
			// optString also returns non-string values as text, so a stored number 5 reads back as
			// "5".
			return json.isNull (key) ? null : json.optString (key);
		}

		/**
		 * Volatile, so a CANCELLED written by another thread is seen at the next check in open or
		 * read.
		 */
		volatile LoadState state = LoadState.PENDING;
		/**
		 * When the opened file was last written, in milliseconds since the epoch.
		 */
		long timestamp;
		private Playlist playlist;
		private JSONObject json;
	}

	/**
	 * Builds a playlist from an id, a title, metadata and the resource arrays of its tracks.
	 */
	static final class PlaylistExpander
	{
		PlaylistExpander (String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track per entry of files; a shorter array leaves that track's field null.
		 */
		PlaylistExpander addTracks (String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// Not moved to RUNNING once cancelled, so a cancel is never overwritten here.
			if (!isCancelled ())
				state = PlaylistLoader.LoadState.RUNNING;

			for (int i = 0; (i < files.length) && !isCancelled (); i++)
				tracks.add (new AudioItem (files[i], entry (titles, i), entry (descriptions, i), entry (trackTypes, i)));

			// Returns itself for chaining. Each call appends, so tracks from several calls follow
			// one another in call order.
			return this;
		}

		/**
		 * Returns null once cancelled.
		 */
		Playlist build ()
		{
			if (isCancelled ())
				return null;

			Playlist result = new Playlist (id, title);

			result.description = description;
			result.copyright = copyright;
			result.author = author;
			result.imageUrl = imageUrl;
			result.imageName = imageName;
			result.category = category;
			result.defaultArtist = defaultArtist;
			result.defaultGenre = defaultGenre;
			result.defaultAlbum = defaultAlbum;
			result.defaultArtwork = defaultArtwork;
			result.info = info;
			result.filesManifestHash = filesManifestHash;
			result.options = options;
			result.timestamp = timestamp;
			// Copies the item references into the new playlist's own list. Later addTracks calls
			// therefore don't change a playlist already built.
			result.tracks.addAll (tracks);

			// Set after building. A second build call produces another playlist holding the same
			// tracks.
			state = PlaylistLoader.LoadState.DONE;

			return result;
		}

		void cancel ()
		{
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		boolean isCancelled ()
		{
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		boolean isPending ()
		{
			return state == PlaylistLoader.LoadState.PENDING;
		}

		boolean isRunning ()
		{
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		private static String entry (String[] array, int index)
		{
			return (index < array.length) ? array[index] : null;
		}

		final String id;
		final String title;
		String description;
		String copyright;
		String author;
		String imageUrl;
		String imageName;
		String category;
		String defaultArtist;
		String defaultGenre;
		String defaultAlbum;
		String defaultArtwork;
		String info;
		String filesManifestHash;
		String options;
		long timestamp;
		private final List<AudioItem> tracks = new ArrayList<> ();
		/**
		 * Volatile, so a cancel from another thread stops the addTracks loop at its next entry and
		 * makes build return null.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
	}
}
