/*
 * Runs playlist work in the background, one request at a time on the IntentService worker thread:
 * LOAD reads a playlist file, EXPAND rebuilds the loaded playlist with tracks from string-array
 * resources, and SAVE writes it back to a file. Each step records its status in a private
 * SharedPreferences file through setStatus, so the static helpers at the end can read it from any
 * context. Results go out as local broadcasts carrying the filename, the playlist id or the status
 * name. The last loaded or expanded playlist lives in a static field that EXPAND and SAVE read, so
 * a LOAD or setLoadedPlaylist call must come first. CANCEL is handled in onStartCommand on the
 * main thread, by setting flags that the worker checks between steps.
 */
package com.caldedex.tibbilqulub;

import static com.caldedex.tibbilqulub.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610174927_3ca16b3cfa_PlaylistManager extends IntentService {

  /**
   * Actions and broadcasts use this prefix, while extras use the shorter extraPrefix, so receivers
   * should use the public constants rather than build names themselves.
   */
  private static final String prefix = "com.caldedex.tibbilqulub.Audioplayer_1610174927_3ca16b3cfa.PlaylistManager.";
  private static final String extraPrefix = "com.caldedex.tibbilqulub.PlaylistManager.";
  private static final String PREFERENCES_NAME = "com.caldedex.tibbilqulub.Audioplayer_1610174927_3ca16b3cfa.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  private static final String ACTION_LOAD = prefix + "action.LOAD";
  private static final String ACTION_EXPAND = prefix + "action.EXPAND";
  private static final String ACTION_SAVE = prefix + "action.SAVE";
  private static final String ACTION_CANCEL = prefix + "action.CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";

  public static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

  /**
   * Static, so the playlist outlives each service instance; it is replaced after a successful load
   * or expand and through setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  private LocalBroadcastManager broadcastManager;

  public static String getPrefix() {
    return prefix;
  }

  public Audioplayer_1610174927_3ca16b3cfa_PlaylistManager() {
    super(Audioplayer_1610174927_3ca16b3cfa_PlaylistManager.class.getSimpleName());
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted whatever
   * its timestamp; intents without this extra get the one-day default instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610174927_3ca16b3cfa_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  /**
   * Returns null when the file is stale, missing, failing or cancelled, and records the matching
   * status; if the loader reports cancellation without failure, the status is left as LOADING and
   * onHandleIntent then sees the cancellation.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist loadedPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long localNow = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long manifestCreationTimestamp = loader.timestamp;
          // A playlist dated in the future or older than maxAgeMillis counts as stale
          long ageMillis = localNow - manifestCreationTimestamp;
          // Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000 ms before
          // now, ageMillis exceeds the limit, so the result is STALE and the body is never read; a
          // zero or negative maxAgeMillis skips this check.
          if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
            setStatus(STALE);
            return loadedPlaylist;
          }
          loadedPlaylist = loader.read(this);
          setStatus(FRESH);
          // AudioService receives the playlist here, before onHandleIntent stores it statically
          // and broadcasts.
          AudioService.onPlaylistLoaded(loadedPlaylist);
        } else if (loader.hasFailed()) {
          setStatus(ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }

  /**
   * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
   * for a name that is not a PlaylistStatus constant; setStatus always stores name(), so the
   * values it writes round-trip.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(KEY_STATUS)) {
      status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, status.name()));
    }
    return status;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
   * error broadcast; only a completed save reaches SAVED and the saved broadcast.
   */
  private void savePlaylist(Playlist savedPlaylist, String filename) {
    if (savedPlaylist != null && filename != null && !"".equals(filename)) {
      setStatus(SAVING);
      loader = new Playlist.PlaylistLoader(savedPlaylist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so a readStatus call made after this returns already sees the
   * new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(KEY_STATUS, status);
  }

  private void broadcastSaved(String filename) {
    Intent savedBroadcastIntent = new Intent();
    savedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(savedBroadcastIntent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences playlistManagerPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (playlistManagerPreferences != null) {
      SharedPreferences.Editor preferencesEditor = playlistManagerPreferences.edit();
      if (preferencesEditor != null) {
        preferencesEditor.putString(key, status.name()).commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is not cancelled, so a write is not cut short when the service is destroyed;
    // a pending or running load is marked cancelled by setting its state directly.
    if (status != SAVING
        && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist expandedPlaylist;
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, is used when the extra is absent.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        if (!(filename == null || "".equals(filename))) {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // If CANCEL arrived during the load, even a successfully read playlist is dropped: the
          // status becomes CANCELLED_LOADING and an error broadcast is sent instead.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (loadedPlaylist != null) {
              Intent loadedBroadcastIntent = new Intent();
              loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is set before the broadcast, so receivers that call
              // getLoadedPlaylist see the new one.
              setLoadedPlaylist(loadedPlaylist);
              loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
              loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              broadcastManager.sendBroadcast(loadedBroadcastIntent);
            } else {
              Intent notLoadedBroadcastIntent = new Intent();
              notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells receivers
              // why nothing was loaded.
              notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
              notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
            }
          } else {
            setStatus(CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(EXPANDING);
        // EXPAND works on the statically held playlist; with none loaded, it goes straight to
        // ERROR_EXPANDING.
        Playlist loadedPlaylist = getLoadedPlaylist();
        String playlistId = loadedPlaylist != null ? loadedPlaylist.id : null;
        if (loadedPlaylist != null) {
          // A missing extra leaves 0, which getStringArray rejects with
          // Resources.NotFoundException.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
          boolean isSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (!cancelled) {
            if (loadedPlaylist != null) {
              Resources res = getResources();
              if (res != null) {
                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                if (expander != null) {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  // The metadata is copied from the loaded playlist so the expanded one keeps its
                  // timestamp, info, manifest hash and options.
                  expander.timestamp = loadedPlaylist.timestamp;
                  expander.info = loadedPlaylist.info;
                  expander.filesManifestHash = loadedPlaylist.filesManifestHash;
                  expander.options = loadedPlaylist.options;
                  expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                } else {
                  expandedPlaylist = null;
                }
              } else {
                expandedPlaylist = null;
              }
            } else {
              expandedPlaylist = null;
            }
          } else {
            setStatus(CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            expandedPlaylist = null;
            return;
          }
          // A cancel that reached the expander while it was building wins over a successful build.
          if (expander == null || !expander.isCancelled()) {
            if (expandedPlaylist != null) {
              setStatus(EXPANDED);
              // AudioService gets the expanded playlist. The static reference is replaced by it
              // just below.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              Intent expandedBroadcastIntent = new Intent();
              expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The loaded playlist is replaced by the expanded one before the broadcast and
              // before any save.
              setLoadedPlaylist(expandedPlaylist);
              expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(expandedBroadcastIntent);
              if (isSaveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
              }
            } else {
              setStatus(ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          } else {
            setStatus(CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again itself, and it also sets the final status.
        setStatus(SAVING);
        savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Every error broadcast carries the current status name; the filename and playlist id are added
   * only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * These helpers read the persisted status rather than an instance field, so they work without a
   * reference to the running service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == LOADING || status == EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == SAVING || status == EXPANDING;
  }
}
