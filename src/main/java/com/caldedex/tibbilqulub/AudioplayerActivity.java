/*
 * Shows the playlist in a two-column list and a track's tags when it is tapped. On create it asks
 * AudioplayerPlaylistManager to load playlist.json and waits for its broadcasts; if nothing is
 * saved, it has the manager build the playlist from resource arrays and save it. A tap fetches the
 * track's file into the cache directory on a Downloader thread and reads its tags there with
 * MediaMetadataRetriever. It then returns to the UI thread with the result, keeping the
 * orientation locked meanwhile.
 */
package com.caldedex.tibbilqulub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks and shows a track's info when it is tapped.
 */
public class AudioplayerActivity extends Activity
{
	static final String PLAYLIST_FILENAME = "playlist.json";

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		setContentView (R.layout.activity_audioplayer);

		loading = findViewById (R.id.loading);

		RecyclerView trackList = findViewById (R.id.track_list);

		trackList.setLayoutManager (new ColumnGridLayoutManager (this, 2));
		trackList.setAdapter (adapter);

		IntentFilter filter = new IntentFilter ();

		// Each action is the manager's prefix plus broadcast. plus the name, and the receiver
		// strips the prefix again before comparing.
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" })
			filter.addAction (AudioplayerPlaylistManager.getPrefix () + "broadcast." + broadcast);

		filter.addCategory (Intent.CATEGORY_DEFAULT);

		LocalBroadcastManager.getInstance (this).registerReceiver (playlistReceiver, filter);

		startLoadingAnimation ();

		startService (AudioplayerPlaylistManager.createLoadIntent (this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy ()
	{
		// Unregistered here, or the manager would keep delivering to this destroyed instance and
		// keep it in memory.
		LocalBroadcastManager.getInstance (this).unregisterReceiver (playlistReceiver);

		super.onDestroy ();
	}

	/**
	 * Without a saved playlist, a new one is expanded from the resource arrays and saved.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			// Every action in the filter starts with the prefix, so the substring leaves names
			// such as broadcast.ERROR.
			String action = intent.getAction ().substring (AudioplayerPlaylistManager.getPrefix ().length ());

			if ("broadcast.PLAYLIST_NOT_LOADED".equals (action))
			{
				AudioplayerPlaylistManager.setPlaylist (new Playlist (getString (R.string.playlist_id), getString (R.string.playlist_title)));

				// The request carries the resource ids of four parallel arrays and asks for the
				// result to be saved under PLAYLIST_FILENAME, the same name onCreate loads. The
				// loading animation is left running here.
				Intent expand = new Intent (AudioplayerPlaylistManager.getPrefix () + "action.EXPAND", null, AudioplayerActivity.this, AudioplayerPlaylistManager.class);

				expand.putExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
				expand.putExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
				expand.putExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
				expand.putExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
				expand.putExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				expand.putExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

				startService (expand);
			}
			else
			{
				Playlist playlist = AudioplayerPlaylistManager.getPlaylist ();

				// On ERROR, or with no playlist, the old list stays; the animation stops either
				// way.
				if (!"broadcast.ERROR".equals (action) && (playlist != null))
				{
					tracks.clear ();
					tracks.addAll (playlist.tracks);

					adapter.notifyDataSetChanged ();
				}

				stopLoadingAnimation ();
			}
		}
	};

	/**
	 * Locks the orientation while the track's file is fetched for its tags.
	 */
	void showTrackInfo (AudioItem item)
	{
		// Saved for the no-argument setRequestedOrientation, which restores it. A rotation during
		// the fetch would recreate the activity, while handleDownloadResult still writes into this
		// instance.
		lockedOrientation = getRequestedOrientation ();

		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LOCKED);

		showDialog (3);

		startLoadingAnimation ();

		// Cleared so that no earlier track's year remains when this fetch yields none.
		trackYear = "";
		trackLocation = item.location;

		if ((item.location == null) || item.location.isEmpty ())
			runOnUiThread (new AudioItemDialogRunnable (this, item));
		else
		{
			try
			{
				// URLEncoder turns the whole location into one file name, slashes as %2F and
				// spaces as +. Each location gets its own cache file, so a second tap finds it and
				// Downloader skips the network.
				File file = new File (getCacheDir (), URLEncoder.encode (item.location, "UTF-8"));

				Downloader.fetch (item.location, file, new AudioItemDownloadListener (this, item));
			}
			catch (UnsupportedEncodingException e)
			{
				// UTF-8 is always supported, so this branch exists only because encode declares
				// the exception.
				runOnUiThread (new TrackInfoErrorRunnable (this));
			}
		}
	}

	/**
	 * Runs on the Downloader's thread: reads the fetched file's tags and hands them on to the UI
	 * thread.
	 */
	void handleDownloadResult (final AudioItem item, FetchResult result)
	{
		if (result != FetchResult.DONE)
		{
			runOnUiThread (new TrackInfoErrorRunnable (this));

			return;
		}

		TrackInfo info = null;

		MediaMetadataRetriever retriever = new MediaMetadataRetriever ();

		try
		{
			// Downloader calls onConsequence before onResult, which is what lets downloadFilename
			// be set by the time this runs.
			retriever.setDataSource (downloadFilename);

			String artist = retriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_GENRE);
			String year = retriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_YEAR);

			// A file with none of the four tags gives null, the same as an unreadable one.
			if ((artist != null) || (album != null) || (genre != null) || (year != null))
				info = new TrackInfo (artist, album, genre, year);
		}
		catch (RuntimeException e)
		{
			// a file that can't be read has no tags
		}
		finally
		{
			try
			{
				// Runs whether or not the read failed; any exception from it is ignored, since the
				// tags have already been taken.
				retriever.release ();
			}
			catch (Exception e)
			{
				// nothing more to free
			}
		}

		final TrackInfo trackInfo = info;

		runOnUiThread (() ->
		{
			// Set before the listener is called, and empty when no tags were found.
			trackYear = (trackInfo != null) ? trackInfo.year : "";

			new AudioItemTrackInfoListener (this, item).onTrackInfo (trackInfo);
		});
	}

	void startLoadingAnimation ()
	{
		loading.setVisibility (View.VISIBLE);
	}

	void stopLoadingAnimation ()
	{
		loading.setVisibility (View.GONE);
	}

	/**
	 * Gives back the orientation that showTrackInfo locked.
	 */
	void setRequestedOrientation ()
	{
		setRequestedOrientation (lockedOrientation);
	}

	void updateServiceTrackInfo ()
	{
		AudioService.setTrackInfo (trackTitle, trackArtist, trackAlbum, trackGenre, trackYear, trackComment, trackDescription, trackLocation);
	}

	/**
	 * onCreateDialog runs once per id and the dialog is then reused, so only fixed content is set
	 * here; the track's text is filled in by onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog (int id)
	{
		if (id == 3)
		{
			ProgressDialog dialog = new ProgressDialog (this);

			dialog.setMessage (getString (R.string.loading_track_info));

			return dialog;
		}

		if (id == 2)
			return new AlertDialog.Builder (this).setTitle ("").setMessage ("").setPositiveButton (android.R.string.ok, null).create ();

		return super.onCreateDialog (id);
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog (id, dialog);

		if (id == 2)
		{
			AlertDialog info = (AlertDialog) dialog;

			// Runs before every showing of dialog 2, so it always reflects the current track
			// fields; the string resource takes the seven values in this order.
			info.setTitle (trackTitle);
			info.setMessage (getString (R.string.track_info, trackArtist, trackAlbum, trackGenre, trackYear, trackComment, trackDescription, trackLocation));
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
		{
			TextView view = new TextView (parent.getContext ());

			// Padding is in raw pixels, not dp.
			view.setPadding (24, 24, 24, 24);

			return new RecyclerView.ViewHolder (view)
			{
			};
		}

		@Override
		public void onBindViewHolder (RecyclerView.ViewHolder holder, int position)
		{
			final AudioItem item = tracks.get (position);

			((TextView) holder.itemView).setText (item.title);

			// A new listener is set on every bind, so a recycled view opens the item now at its
			// position.
			holder.itemView.setOnClickListener (view -> showTrackInfo (item));
		}

		@Override
		public int getItemCount ()
		{
			return tracks.size ();
		}
	}

	/**
	 * The adapter's data; after changing it, call notifyDataSetChanged, as the receiver does.
	 */
	final List<AudioItem> tracks = new ArrayList<> ();
	private final TrackAdapter adapter = new TrackAdapter ();
	private View loading;
	private int lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackYear;
	String trackComment;
	String trackDescription;
	String trackLocation;
	volatile boolean trackInfoLoaded;
	/**
	 * The local file of the last fetch, set by the download listener before its result arrives.
	 */
	volatile String downloadFilename;
}
