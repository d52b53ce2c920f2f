/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each outcome through a local broadcast whose action is getActionPrefix()
 * plus a suffix. Each step records a PlaylistStatus both in the status field and in private shared
 * preferences, so the static isLoading, isBusy and isExpanding checks can read it from any
 * context. A loaded or expanded playlist is kept in the static currentPlaylist, which expand and
 * save then read, so a load or setCurrentPlaylist must come before them. Cancel intents are acted
 * on in onStartCommand on the main thread, which flags the running loader or expander.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1610174926_2af1036d8c_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The last status set; broadcastError and the not-loaded broadcast copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared by every caller of
	 * getCurrentPlaylist and setCurrentPlaylist in the process.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by a cancel intent; load and expand check it after their work to report a cancel
	 * instead of a result.
	 */
	private volatile boolean cancelled;

	public static final String ACTION_LOAD = "com.caldedex.tibbilqulub.Audioplayer_1610174926_2af1036d8c.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.caldedex.tibbilqulub.Audioplayer_1610174926_2af1036d8c.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.caldedex.tibbilqulub.Audioplayer_1610174926_2af1036d8c.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.caldedex.tibbilqulub.Audioplayer_1610174926_2af1036d8c.PlaylistManager.action.CANCEL";
	
	// Broadcasts, appended to getActionPrefix()
	private static final String _BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String _BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String _BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String _BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String _BROADCAST_ERROR = "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.caldedex.tibbilqulub.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.caldedex.tibbilqulub.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.caldedex.tibbilqulub.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.caldedex.tibbilqulub.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.tibbilqulub.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.tibbilqulub.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.caldedex.tibbilqulub.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.caldedex.tibbilqulub.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldedex.tibbilqulub.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000; the max age used when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long ONE_DAY_IN_MILLISECS = 1000 * 60 * 60 * 24;
	protected static final String PREFS_NAME = "com.caldedex.tibbilqulub.Audioplayer_1610174926_2af1036d8c.PlaylistManager";
	protected static final String PREF_STATUS = "STATUS";

	/**
	 * Creates the service with a named worker thread.
	 */
	public Audioplayer_1610174926_2af1036d8c_PlaylistManager() {
		super("Audioplayer_1610174926_2af1036d8c_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file
	 * with no limit on its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610174926_2af1036d8c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, since loadPlaylist accepts any timestamp when the max age
		// is zero or less.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, or finds the file too old. Each of these
	 * except a cancel also records a status saying why.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeInMilliSecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the age is measured against the moment loading began.
				long now = System.currentTimeMillis();
				loader.open(this, playlistFileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMilliSecs = now - loader.timestamp;
					// With a one-day limit, a file stamped three hours ago gives age 10,800,000,
					// which is within 86,400,000, so it is read and marked FRESH. A timestamp in
					// the future gives a negative age and is treated as STALE unless the limit is
					// off.
					if (maxAgeInMilliSecs <= 0 || (ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeInMilliSecs)) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN; // default if we can't get it from Shared Prefs
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// Stored by persistStatus as the enum name, so valueOf turns it back into the
			// constant.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.caldedex.tibbilqulub.Audioplayer_1610174926_2af1036d8c.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1610174926_2af1036d8c_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// A missing playlist or a null or empty name is reported as ERROR_SAVING without
		// attempting a write.
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loading instance in the loader field; onDestroy checks for SAVING so it
			// does not cancel this one.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFileName);
				} catch (IOException iox) {
					iox.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisting each change lets the static status checks, which read only shared
		// preferences, see it.
		persistStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + _BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void persistStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefKey, status.name());
				// commit writes before returning; this runs on the worker thread, so the wait does
				// not block the main thread.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + _BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper); 
		// isLoading counts EXPANDING as loading too, while isBusy below counts SAVING and
		// EXPANDING but not LOADING.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING the loader is left alone so the save can finish writing; otherwise a
		// running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) { // allow a save to complete
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel loading
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets it to 0.
				long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeInMilliSecs);
					// The cancel checks come first, so a cancelled load reports CANCELLED_LOADING
					// even when loadPlaylist returned null.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + _BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers calling getCurrentPlaylist see
						// the new playlist.
						setCurrentPlaylist(newPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + _BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whichever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypenamesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off; a null name passes this test and is later
					// rejected by savePlaylist as ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander takes the current playlist's id, title and default
							// artist, genre, album and artwork, then adds tracks from the four
							// string arrays named by the resource ids in the intent.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(fileNamesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypenames = resources.getStringArray(trackTypenamesResId);
								expander.defaultArtist = playlist.defaultArtist;
								expander.defaultGenre = playlist.defaultGenre;
								expander.defaultAlbum = playlist.defaultAlbum;
								expander.defaultArtwork = playlist.defaultArtwork;
								result = expander.addTracks(fileNames, titles, descriptions, trackTypenames).build();
							}
						}
					}
					
					// A cancel intent can arrive while tracks are added or built; it takes
					// priority over any result.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}					
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Status is EXPANDED before the broadcast, so receivers checking
						// isExpanding see false.
						AudioService.onPlaylistExpanded(result);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + _BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast and
						// before the optional save, which writes this result.
						setCurrentPlaylist(result);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
						if (saveAfterExpanding) {
							savePlaylist(result, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no load or setCurrentPlaylist has provided a playlist to
					// expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on success, or ERROR_SAVING on bad input.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect on the work in progress
		// instead of waiting in the queue behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel loading
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop; onDestroy then cancels anything still running or pending.
			stopSelf();
		}
		
		// The cancel intent is still queued, but onHandleIntent does nothing further with it.
		return super.onStartCommand(intent, flags, startId);	// dispatches the intent to onStart()
	}
}
