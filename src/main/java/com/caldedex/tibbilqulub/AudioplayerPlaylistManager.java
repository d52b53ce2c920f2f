/*
 * IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Each step records its status in a volatile field and in
 * private shared preferences, so readStatus and the is... helpers can check progress from any
 * ContextWrapper. The playlist is held in a static field: a successful load or expand stores it
 * there, and EXPAND and SAVE read it back, so one of those must have run first. A CANCEL intent is
 * handled on the calling thread in onStartCommand, where it sets flags that the worker checks
 * between steps.
 */
package com.caldedex.tibbilqulub;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService
{
	public static String getPrefix ()
	{
		// Shared prefix of the action and broadcast names used below; the extra keys use a
		// different, shorter prefix.
		return "com.caldedex.tibbilqulub.Audioplayer_1610174926_8625b0c627.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when there is no preferences object or no STATUS key; valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus (ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The preference file name must match the one in storeStatus, or this reads a different
		// file.
		SharedPreferences preferences = wrapper.getSharedPreferences ("com.caldedex.tibbilqulub.Audioplayer_1610174926_8625b0c627.PlaylistManager", Context.MODE_PRIVATE);

		if ((preferences != null) && preferences.contains ("STATUS"))
		{
			String name = preferences.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()); 

			result = PlaylistStatus.valueOf (name);
		}
		
		return result;
	}
	
	/**
	 * EXPANDING counts as true both here and in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus (wrapper);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding (ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus (wrapper);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding (ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus (wrapper);

		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers in the
	 * same process.
	 */
	static Playlist getPlaylist ()
	{
		return playlist;
	}

	static void setPlaylist (Playlist playlist)
	{
		AudioplayerPlaylistManager.playlist = playlist;
	}

	/**
	 * commit writes synchronously on the calling thread, so a readStatus that follows sees the new
	 * value.
	 */
	private void storeStatus (String key, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences ("com.caldedex.tibbilqulub.Audioplayer_1610174926_8625b0c627.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit ();

			if (editor != null)
			{
				editor.putString (key, value.name ());

				editor.commit ();
			}
		}
	}
	
	/**
	 * Keeps the in-memory status, which onDestroy and the broadcasts read, in step with the
	 * persisted one.
	 */
	private void setStatus (PlaylistStatus value)
	{
		status = value;

		storeStatus ("STATUS", value);
	}

	public AudioplayerPlaylistManager ()
	{
		super ("Audioplayer_1610174926_8625b0c627_PlaylistManager");
	}

	@Override
	public void onCreate ()
	{
		super.onCreate ();

		// Every broadcast method uses this, so none may run before onCreate.
		broadcaster = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void onDestroy ()
	{
		// A store working while the status is SAVING is left to finish. A pending or running load
		// is marked CANCELLED, and a pending or running expansion is cancelled.
		if ((status != PlaylistStatus.SAVING) && (store != null))
		{
			if (store.isPending () || store.isRunning ())
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending () || expander.isRunning ()))
		{
			expander.cancel ();
		}
		
		super.onDestroy ();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// CANCEL is handled here, before super queues the intent, so it can reach work already
		// running in onHandleIntent. The intent is still queued, but it matches no branch in
		// onHandleIntent.
		if (intent != null)
		{
			String action = intent.getAction ();

			if ("com.caldedex.tibbilqulub.Audioplayer_1610174926_8625b0c627.PlaylistManager.action.CANCEL".equals (action))
			{
				// Nothing resets this flag, so it stays set for the rest of this service instance.
				cancelled = true;
				
				if (store != null)
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if (expander != null)
					expander.cancel ();
				
				stopSelf ();
			}
		}

		return super.onStartCommand (intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction ();
			
			if ("com.caldedex.tibbilqulub.Audioplayer_1610174926_8625b0c627.PlaylistManager.action.LOAD".equals (action))
			{
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus (PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours. createLoadIntent passes 0, which turns
				// off the age check in loadPlaylist.
				long maxAge = intent.getLongExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ((filename == null) || "".equals (filename))
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist (filename, maxAge);

					// Cancellation is checked before the result, so a playlist read before a
					// CANCEL arrived is discarded and CANCELLED_LOADING is broadcast instead.
					if (cancelled || ((store != null) && store.isCancelled ()) || ((expander != null) && expander.isCancelled ()))
					{
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
					else if (playlist != null)
						broadcastPlaylistLoaded (filename, playlist);
					else
					{
						// The status is whatever loadPlaylist left, for example STALE or
						// NOT_FOUND, and it is sent as PLAYLIST_NOT_LOADED rather than ERROR.
						Intent broadcastIntent = new Intent ();
					
						broadcastIntent.setAction ("com.caldedex.tibbilqulub.Audioplayer_1610174926_8625b0c627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.STATUS", status.name ()); 
						broadcastIntent.putExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.FILENAME", filename);
					
						broadcaster.sendBroadcast (broadcastIntent);							
					}
				}
			}
			else if ("com.caldedex.tibbilqulub.Audioplayer_1610174926_8625b0c627.PlaylistManager.action.EXPAND".equals (action))
			{
				setStatus (PlaylistStatus.EXPANDING);
				
				Playlist srcPlaylist = getPlaylist ();
				
				if (srcPlaylist == null)
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
				else
				{
					Playlist playlist = null;
					// The id is kept for the error broadcasts below.
					String playlistId = srcPlaylist.id;

					// Each id must name a string-array resource; with the default 0,
					// getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING with no filename.
					boolean save = (!"".equals (filename)) && intent.getBooleanExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, srcPlaylist.id);
						
						return;
					}
					else
					{
						Resources resources = getResources ();
						
						if (resources != null)
						{
							// Stored in the field before building, so a CANCEL or onDestroy can
							// cancel it while addTracks runs.
							expander = new Playlist.PlaylistExpander (srcPlaylist.id, srcPlaylist.title);
							
							if (expander != null)
							{
								String[] files = resources.getStringArray (filesResId);
								String[] titles = resources.getStringArray (titlesResId);
								String[] descriptions = resources.getStringArray (descriptionsResId);
								String[] trackTypes = resources.getStringArray (trackTypesResId);
		
								// The expanded playlist keeps the source playlist's metadata; only
								// the tracks come from the resource arrays.
								expander.description = srcPlaylist.description;
								expander.copyright = srcPlaylist.copyright;
								expander.author = srcPlaylist.author;
								expander.imageUrl = srcPlaylist.imageUrl;
								
								playlist = expander.addTracks (files, titles, descriptions, trackTypes).build ();
							}
						}
					}
					
					// Cancellation takes precedence, even if build already returned a playlist.
					if ((expander != null) && expander.isCancelled ())
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					}
					else if (playlist == null)
					{
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					}
					else
					{
						setStatus (PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist. getPlaylist still returns the
						// source until the broadcast below replaces it with the expanded one.
						AudioService.onPlaylistExpanded (playlist);
						broadcastPlaylistExpanded (playlist);
						
						// Saving runs inside the same intent, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING, and a second broadcast
						// follows.
						if (save)
							savePlaylist (playlist, filename);
					}
				}
			}
			else if ("com.caldedex.tibbilqulub.Audioplayer_1610174926_8625b0c627.PlaylistManager.action.SAVE".equals (action))
			{
				// Saves whatever the static playlist currently holds; if it is null, savePlaylist
				// broadcasts ERROR_SAVING. While the status is SAVING, onDestroy does not cancel
				// the store.
				setStatus (PlaylistStatus.SAVING);

				Playlist playlist = getPlaylist ();
				String filename = intent.getStringExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.FILENAME");

				savePlaylist (playlist, filename);
			}
		}
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, not a playlist or cancelled, and
	 * the status records which case occurred. The current time is taken before opening the file.
	 * Example: with maxAge 86400000 and a file stored 25 hours ago, age is 90000000, so the result
	 * is STALE.
	 */
	private Playlist loadPlaylist (String filename, long maxAge)
	{
		Playlist result = null;
		
		// Kept in the field so onStartCommand and onDestroy can mark it CANCELLED during the read.
		store = new Playlist.PlaylistLoader ();
		
		if (store != null)
		{
			try
			{
				long timestamp = System.currentTimeMillis ();
				
				store.open (this, filename);
				
				// If open left the loader cancelled, the status stays LOADING, and the caller's
				// cancellation check reports it.
				if (!(store.isCancelled () || store.hasFailed ()))
				{
					// A stored timestamp later than now gives a negative age, and that is treated
					// as STALE below.
					long age = timestamp - store.timestamp;
	
					// A maxAge of 0 or less skips the age check, so any stored copy is read.
					if (maxAge <= 0)
						result = store.read (this);
					else if ((age < 0) || (age > maxAge))
					{
						setStatus (PlaylistStatus.STALE);
						
						// Returns before AudioService is told, so a stale playlist never reaches
						// it.
						return result;  // loading aborted (data too old) 
					}
					else
						result = store.read (this);
					
					setStatus (PlaylistStatus.FRESH);

					// AudioService receives every read result here, before the caller checks for
					// cancellation.
					AudioService.onPlaylistLoaded (result);
				}
				else if (store.hasFailed ())
					setStatus (PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report NOT_FOUND rather than ERROR_LOADING.
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace ();
				
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	private void savePlaylist (Playlist playlist, String filename)
	{
		boolean success = false;
		
		// A null playlist, or a null or empty filename, skips saving and falls through to the
		// ERROR_SAVING broadcast.
		if ((playlist != null) && (filename != null) && !"".equals (filename))
		{
			setStatus (PlaylistStatus.SAVING);

			// This replaces any loader left from a load. The SAVING status set above makes
			// onDestroy leave it running.
			store = new Playlist.PlaylistLoader (playlist);
			
			if (store != null)
			{
				try
				{
					store.save (this, filename);
					
					success = true;
				}
				catch (IOException e)
				{
					e.printStackTrace ();
				}
			}
		}
		
		if (success)
		{
			setStatus (PlaylistStatus.SAVED);
			broadcastPlaylistSaved (filename);
		}
		else
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
	}

	private void broadcastPlaylistSaved (String filename)
	{
		Intent intent = new Intent ();

		intent.setAction ("com.caldedex.tibbilqulub.Audioplayer_1610174926_8625b0c627.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.FILENAME", filename);

		broadcaster.sendBroadcast (intent);
	}

	private void broadcastPlaylistExpanded (Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent ();
			
			intent.setAction ("com.caldedex.tibbilqulub.Audioplayer_1610174926_8625b0c627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			
			// Set before sending, so receivers that call getPlaylist get the expanded playlist.
			setPlaylist (playlist);
			
			intent.putExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			
			broadcaster.sendBroadcast (intent);
		}
	}
	
	private void broadcastPlaylistLoaded (String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent ();
			
			intent.setAction ("com.caldedex.tibbilqulub.Audioplayer_1610174926_8625b0c627.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			
			// Set before sending, so receivers that call getPlaylist get the loaded playlist.
			setPlaylist (playlist);
			
			intent.putExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			
			broadcaster.sendBroadcast (intent);
		}
	}
	
	private void broadcastError (String filename, String playlistId)
	{
		Intent intent = new Intent ();

		intent.setAction ("com.caldedex.tibbilqulub.Audioplayer_1610174926_8625b0c627.PlaylistManager.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure occurred; the filename and id are added
		// only when known.
		intent.putExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.STATUS", status.name ());

		if (filename != null)
			intent.putExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			intent.putExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcaster.sendBroadcast (intent);
	}

	static Intent createLoadIntent (Context context, String filename)
	{
		Intent intent = new Intent ("com.caldedex.tibbilqulub.Audioplayer_1610174926_8625b0c627.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);

		intent.putExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, so a load from this intent is never STALE.
		intent.putExtra ("com.caldedex.tibbilqulub.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

		return intent;
	}

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read and write these fields
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private static Playlist playlist;
}
