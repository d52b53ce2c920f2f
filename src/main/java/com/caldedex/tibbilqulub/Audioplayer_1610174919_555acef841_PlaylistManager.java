/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and on success stores the result in the static
 * currentPlaylist. An expand takes that playlist, appends tracks from four string-array resources
 * through Playlist.PlaylistExpander and replaces it, with an optional save afterwards, while a
 * save writes currentPlaylist to a file. Every status change is also written to private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can read it from a
 * ContextWrapper. A cancel intent is acted on in onStartCommand on the main thread, by setting a
 * flag and cancelling the loader or expander the worker is using.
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

public class Audioplayer_1610174919_555acef841_PlaylistManager extends IntentService {
    /**
     * Prefix for the actions and broadcasts; with its trailing dot removed it also names the
     * SharedPreferences file that saveStatus writes and readStatus reads, so both must keep using
     * the same expression.
     */
    private static final String PACKAGE_PREFIX = "com.caldedex.tibbilqulub.Audioplayer_1610174919_555acef841.PlaylistManager.";
    private static final String ACTION_LOAD = PACKAGE_PREFIX +
        "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX +
        "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX +
        "action.CANCEL";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX +
        "action.EXPAND";

    private static final String EXTRA_FILENAME = "com.caldedex.tibbilqulub.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.caldedex.tibbilqulub.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.caldedex.tibbilqulub.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.caldedex.tibbilqulub.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.tibbilqulub.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.tibbilqulub.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldedex.tibbilqulub.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX +
        "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX +
        "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX +
        "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX +
        "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX +
        "broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = "com.caldedex.tibbilqulub.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.caldedex.tibbilqulub.PlaylistManager.extra.STATUS";

    private static final String KEY_STATUS = "STATUS";
    /**
     * Last status passed to setStatus, and the value that error and not-loaded broadcasts carry in
     * EXTRA_STATUS; it is written on the worker thread and read in onDestroy on the main thread,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by every instance of the service and by other classes through getCurrentPlaylist and
     * setCurrentPlaylist; a successful load or expand replaces it, while expand and save read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander are created on the worker thread but cancelled from onStartCommand
     * or onDestroy on the main thread, so they are volatile fields rather than locals; each load
     * or save replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; onHandleIntent checks it after a load and before an expand starts.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audioplayer_1610174919_555acef841_PlaylistManager() {
        super("Audioplayer_1610174919_555acef841_PlaylistManager");
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so receivers can tell which failure
     * occurred, for example ERROR_SAVING or CANCELLED_LOADING; the filename and playlist ID extras
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null unless the file opened, the loader was neither cancelled nor failed, and the
     * data is fresh enough. If the loader reports cancelled, status is left as it was; if it
     * failed, status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        // Assigned to the field so that a cancel arriving while open or read runs can mark this
        // loader CANCELLED.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open, so the age is measured from when the load began.
                long current_time = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long deltaMillisecs = current_time - loader.timestamp;
                    // A max age of 0 or less turns the check off, as createLoadIntent does.
                    // Otherwise a timestamp in the future or older than the limit counts as STALE:
                    // with the one-day default, a file stamped 90,000,000 ms ago gives a delta
                    // above 86,400,000, so nothing is read and null is returned.
                    if (maxAgeMillisecs > 0l && (deltaMillisecs < 0l || deltaMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Reading happens only after the age check passes, so a stale file is
                        // opened but its playlist is never read.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Moves status to SAVING and then SAVED with a saved broadcast, or to ERROR_SAVING with an
     * error broadcast when the playlist is null, the filename is null or empty, or the write
     * throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wrapping this playlist replaces the field, and onDestroy skips cancelling
            // it while status is still SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is already updated when
                // setStatus returns and readStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the stored copy equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Max age 0 disables the staleness check in loadPlaylist, so an existing file is read whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610174919_555acef841_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1610174919_555acef841_PlaylistManager.currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), MODE_PRIVATE);
        // Returns UNKNOWN until some status has been stored; otherwise the stored enum name is
        // turned back into a PlaylistStatus.
        if (settings != null && settings.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent, where all
        // broadcasts are sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time in arrival order, so a long load or
        // expand delays any queued save or expand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                
                // An absent or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, before any file is opened.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // Cancellation is checked first, so even a playlist that did load is dropped,
                // currentPlaylist is kept and status is overwritten with CANCELLED_LOADING,
                // although AudioService was already told of the playlist in loadPlaylist.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast goes out, so receivers can fetch
                    // the new playlist through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expand works on whatever playlist currentPlaylist holds now; with none, it
                // ends with ERROR_EXPANDING and an error broadcast carrying neither filename nor
                // ID.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistID = originalPlaylist.id,
                        filename = null; 
                    // Resource IDs of the string arrays holding the new tracks' files, titles,
                    // descriptions and track types.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // The assignment inside the condition also keeps the filename for the later
                    // save. A save happens only when the flag extra is true and the filename is
                    // not empty; a missing filename still passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename = intent.getStringExtra(EXTRA_FILENAME)) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel that arrived before this intent was handled ends the expand here,
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID),
                                    titles = resources.getStringArray(titlesResID),
                                    descriptions = resources.getStringArray(descriptionsResID),
                                    trackTypes = resources.getStringArray(trackTypesResID);
                                // The expander starts with the original's id and title, and these
                                // lines copy the rest of its metadata, so the expanded playlist
                                // carries the same description, image, author and category.
                                expander.description = originalPlaylist.description;
                                expander.imageName = originalPlaylist.imageName;
                                expander.author = originalPlaylist.author;
                                expander.category = originalPlaylist.category;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build wins over any built result and leaves
                    // currentPlaylist unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs only after the expanded broadcast and the replacement of
                        // currentPlaylist, so status goes EXPANDED, then SAVING, then SAVED or
                        // ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when resources were unavailable or build gave no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; the save writes whatever
                // currentPlaylist holds when this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
     * load or expand already running on the worker. The cancel intent is still passed to super and
     * queued, but onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so destroying the service during a save
        // does not mark it CANCELLED; a load that is still pending or running is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
