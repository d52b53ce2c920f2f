/*
 * Keeps an in-memory map of audio items, keyed by source URI, as a bound and started Android
 * service, and persists it to named cache files through separate loader and saver services.
 * Requests arrive through the AudioCache methods or through onStartCommand actions. Downloads are
 * handed to FileDownloader, and four local-broadcast receivers registered in onCreate feed the
 * downloader, loader, saver and updater results back into the map and re-broadcast them as
 * AudioCache events. A pending-URL set and a foreground counter track downloads in flight, and the
 * map is saved when the count falls to zero. A static registry of maps by file name lets the saver
 * be started with only a name, and lets switchToFile and mergeFileIntoCache pick up maps by name.
 */
package com.caldedex.tibbilqulub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that manages the cache of downloaded audio files.
 */
public class AudioCacheService extends Service implements AudioCache {

  /**
   * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads that
   * belong to a cache file other than the current one. A result clears the URI from the pending
   * set and lowers the foreground count only when the URI is still pending, so a URI is released
   * at most once even if several results arrive for it.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      // A SAVED result fires the autoplay PendingIntent first, then updates pending state and
      // re-broadcasts DOWNLOADED to local listeners.
      if ("com.caldedex.tibbilqulub.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String downloadUri =
            intent.getStringExtra("com.caldedex.tibbilqulub.extra.KEY");
        // A missing or empty key drops the whole broadcast, including any autoplay request it
        // carries.
        if (downloadUri != null && downloadUri.length() > 0) {
          final String downloadPath =
              intent.getStringExtra("com.caldedex.tibbilqulub.extra.PATH");
          final boolean autoplay =
              intent.getBooleanExtra("com.caldedex.tibbilqulub.extra.AUTOPLAY",
                  false);
          if (autoplay) {
            final PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.caldedex.tibbilqulub.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                // A cancelled PendingIntent is ignored, so a failed autoplay never stops the
                // bookkeeping below.
                autoplayIntent.send();
              } catch (final PendingIntent.CanceledException e) {
                // do nothing
              }
            }
          }
          // DOWNLOADED is broadcast in both branches. Only a URI that is still pending is removed
          // and has its foreground slot released, and decrementForeground may then save the map
          // and leave the foreground.
          if (isPending(downloadUri)) {
            removePendingUrl(downloadUri);
            broadcastDownloaded(downloadUri, downloadPath);
            decrementForeground();
          } else {
            broadcastDownloaded(downloadUri, downloadPath);
          }
        }
      } else if ("com.caldedex.tibbilqulub.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // CANCELLED sends no broadcast of its own; it only releases a URI that is still pending.
        final String downloadUri =
            intent.getStringExtra("com.caldedex.tibbilqulub.extra.KEY");
        if (downloadUri != null && downloadUri.length() > 0) {
          if (isPending(downloadUri)) {
            removePendingUrl(downloadUri);
            decrementForeground();
          }
        }
      } else if ("com.caldedex.tibbilqulub.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        // ERROR is handled exactly like CANCELLED: it releases the pending URI and sends no error
        // broadcast.
        final String downloadUri =
            intent.getStringExtra("com.caldedex.tibbilqulub.extra.KEY");
        if (downloadUri != null && downloadUri.length() > 0) {
          if (isPending(downloadUri)) {
            removePendingUrl(downloadUri);
            decrementForeground();
          }
        }
      }
    }
  }

  /**
   * Receives broadcasts from the FileDownloader, and uses them
   * to update the cache.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Every downloader broadcast names the cache file its download was started for. An event is
      // applied to cacheMap when that name matches currentFileName, or when the URI is still
      // loaded in the current map after a switch.
      final String action = intent.getAction();
      final String forCacheFileName =
          intent.getStringExtra("com.caldedex.tibbilqulub.extra.AUDIO_CACHE_FILENAME");
      // A broadcast without the cache-file extra never counts as current, so it is handled only
      // through the isLoaded check.
      final boolean isCurrentCache = forCacheFileName != null &&
          forCacheFileName.equals(currentFileName);

      // DOWNLOADING marks the item and adds it to the pending set. This and the DOWNLOADED test
      // are separate ifs, but the action strings differ, so at most one branch runs.
      if ("com.caldedex.tibbilqulub.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri =
            intent.getStringExtra("com.caldedex.tibbilqulub.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || cacheMap.isLoaded(fromUri)) {
            final String toPath =
                intent.getStringExtra("com.caldedex.tibbilqulub.extra.TO_PATH");
            cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
            // The set ignores duplicates. downloadWithOptions has usually added the URI already,
            // and only that method raises the foreground count.
            addPendingUrl(fromUri);
            broadcastDownloading(fromUri, toPath);
          }
        }
      }

      if ("com.caldedex.tibbilqulub.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri =
            intent.getStringExtra("com.caldedex.tibbilqulub.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || cacheMap.isLoaded(fromUri)) {
            final String toPath =
                intent.getStringExtra("com.caldedex.tibbilqulub.extra.TO_PATH");
            // A finished download is marked as kept before its status becomes DOWNLOADED.
            cacheMap.setItemKeep(fromUri, true);
            cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
            final boolean autoplay =
                intent.getBooleanExtra("com.caldedex.tibbilqulub.extra.AUTOPLAY",
                    false);
            if (autoplay) {
              final PendingIntent autoplayIntent =
                  intent.getParcelableExtra("com.caldedex.tibbilqulub.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (final PendingIntent.CanceledException e) {
                  // do nothing
                }
              }
            }
            // For the current cache file, the download is assumed to hold a foreground slot
            // without checking the set. For another file, the slot is released only if the URI is
            // still pending here.
            boolean wasPending = isCurrentCache;
            if (!isCurrentCache) {
              wasPending = isPending(fromUri);
            }
            // The URI is removed before DOWNLOADED goes out, so listeners that query isPending
            // already see it as finished.
            removePendingUrl(fromUri);
            broadcastDownloaded(fromUri, toPath);
            if (wasPending) {
              decrementForeground();
            }
          }
          // This runs whenever the download was tagged with another cache file, even if the
          // current map also recorded it above.
          if (!isCurrentCache) {
            // The download belongs to another cache file: let the updater record it there.
            final String forUri = intent.getStringExtra("com.caldedex.tibbilqulub.extra.FROM_URI");
            final String downloadPath = intent.getStringExtra("com.caldedex.tibbilqulub.extra.TO_PATH");
            if (forCacheFileName != null && !forCacheFileName.isEmpty() &&
                forUri != null && !forUri.isEmpty() &&
                downloadPath != null && !downloadPath.isEmpty()) {
              // The download is recorded in its own cache file by starting AudioCacheUpdater with
              // the SET_DOWNLOADED action.
              final Intent updaterIntent = new Intent(
                  "com.caldedex.tibbilqulub.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // All downloader extras, autoplay ones included, are copied first. Then the file
                // name, KEY and PATH extras are set explicitly.
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra("com.caldedex.tibbilqulub.extra.AUDIO_CACHE_FILENAME", forCacheFileName);
              updaterIntent.putExtra("com.caldedex.tibbilqulub.extra.KEY", forUri);
              updaterIntent.putExtra("com.caldedex.tibbilqulub.extra.PATH", downloadPath);
              // ContextCompat uses startForegroundService on API 26 and later, and startService
              // before that.
              ContextCompat.startForegroundService(
                  AudioCacheService.this, updaterIntent);
            }
          }
        }
      } else if ("com.caldedex.tibbilqulub.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // PROGRESS redraws the shared download notification with a determinate bar. For example,
        // 512000 of 2048000 bytes shows the bar a quarter full.
        final String fromUri =
            intent.getStringExtra("com.caldedex.tibbilqulub.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || cacheMap.isLoaded(fromUri)) {
            final long progressBytes =
                intent.getLongExtra("com.caldedex.tibbilqulub.extra.PROGRESS_BYTES", 0);
            final long totalBytes =
                intent.getLongExtra("com.caldedex.tibbilqulub.extra.TOTAL_BYTES", 0);
            final String toPath =
                intent.getStringExtra("com.caldedex.tibbilqulub.extra.TO_PATH");
            // With no destination path the notification text is empty; otherwise it shows only the
            // last path segment.
            final String fileName = toPath != null ?
                AudioCacheService.fileNameOf(toPath) : "";
            // Both byte counts are cast to int, so counts above Integer.MAX_VALUE wrap. The
            // builder is shared, so this content text stays until a later call replaces it.
            final Notification notification = getNotificationBuilder().
                setContentText(fileName).
                setProgress((int) totalBytes, (int) progressBytes, false).
                build();
            // This uses the same id as startForeground, so it updates the foreground notification
            // instead of adding a second one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.caldedex.tibbilqulub.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri =
            intent.getStringExtra("com.caldedex.tibbilqulub.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || cacheMap.isLoaded(fromUri)) {
            // CANCELLED is recorded on the item. The foreground slot is released unconditionally
            // for the current file, and only if the URI is still pending for another file.
            cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
            if (isCurrentCache || isPending(fromUri)) {
              removePendingUrl(fromUri);
              decrementForeground();
            }
          }
        }
      } else if ("com.caldedex.tibbilqulub.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri =
            intent.getStringExtra("com.caldedex.tibbilqulub.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || cacheMap.isLoaded(fromUri)) {
            // A non-empty downloader message is re-broadcast as an AudioCache ERROR with the text
            // in the FILE extra; otherwise broadcastError sends an empty FILE extra.
            cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
            final String error =
                intent.getStringExtra("com.caldedex.tibbilqulub.extra.ERROR_MESSAGE");
            if (error != null && error.length() > 0) {
              final Intent broadcast = new Intent();
              broadcast.setAction("com.caldedex.tibbilqulub.AudioCache.broadcast.ERROR");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.caldedex.tibbilqulub.extra.FILE", error);
              localBroadcastManager.sendBroadcast(broadcast);
            } else {
              broadcastError();
            }
            // Pending state is released by the same rule as CANCELLED, after the error has been
            // broadcast.
            if (isCurrentCache || isPending(fromUri)) {
              removePendingUrl(fromUri);
              decrementForeground();
            }
          }
        }
      }
    }
  }

  /**
   * Receives broadcasts from an AudioCacheLoader, and uses them to
   * update the AudioCacheService.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Handles AudioCacheLoader results. Loads started by mergeCache carry MERGE_AND_DELETE and
      // go to mergeFileIntoCache. Plain loads are applied only if they are for the file that is
      // current now, so a load overtaken by a later selectFile is dropped.
      final String action = intent.getAction();
      if ("com.caldedex.tibbilqulub.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String fileName =
            intent.getStringExtra("com.caldedex.tibbilqulub.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          final boolean mergeAndDelete = intent.getBooleanExtra(
              "com.caldedex.tibbilqulub.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            // LOADED is broadcast only when the merge actually happened, that is, when a map was
            // registered under that name.
            if (mergeFileIntoCache(fileName)) {
              changedTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          } else if (fileName.equals(currentFileName)) {
            // The merge flag keeps the map object currently in use. If the registry holds a
            // different object under this name, the items gathered while loading are merged into
            // it before it becomes cacheMap; if it holds the same object, nothing is merged.
            switchToFile(fileName, true);
            if (fileName.equals(pendingFileName)) {
              pendingFileName = "";
            }
            changedTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            // loadingFileName is cleared last, so a later loadFile for the same name is no longer
            // skipped as a duplicate.
            loadingFileName = "";
          }
        }
      } else if ("com.caldedex.tibbilqulub.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String fileName =
            intent.getStringExtra("com.caldedex.tibbilqulub.extra.FILENAME");
        // Merge loads never set loadingFileName, so their cancellations fall through here
        // unnoticed.
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else if ("com.caldedex.tibbilqulub.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String fileName =
            intent.getStringExtra("com.caldedex.tibbilqulub.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra(
            "com.caldedex.tibbilqulub.extra.MERGE_AND_DELETE", false);
        // A merge source that does not exist is recorded in preferences, so mergeCache never asks
        // for that name again. A missing plain load is reported only if it is the file now
        // loading.
        if (mergeAndDelete) {
          AudioCacheService.markNotFound(AudioCacheService.this, fileName);
        } else if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      } else if ("com.caldedex.tibbilqulub.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String fileName =
            intent.getStringExtra("com.caldedex.tibbilqulub.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra(
            "com.caldedex.tibbilqulub.extra.MERGE_AND_DELETE", false);
        // Errors from merge loads are dropped without a broadcast; other errors are reported only
        // for the file now loading.
        if (!mergeAndDelete) {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Receives broadcasts from an AudioCacheSaver, and uses
   * them to update the AudioCacheService.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Each of the three saver outcomes is matched against savingFileName, so results for an
      // older save are ignored. Each outcome then clears savingFileName and starts any load that
      // was waiting in pendingFileName.
      final String action = intent.getAction();
      if ("com.caldedex.tibbilqulub.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String fileName =
            intent.getStringExtra("com.caldedex.tibbilqulub.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          // Only a successful save advances savedTime, to when the save started: a change made
          // since still counts. After CANCELLED or ERROR, hasChanged stays true, so a later
          // saveIfChanged tries again.
          savedTime = savingTime;
          broadcastSaved(fileName);
          savingFileName = "";
          // loadFile also clears pendingFileName, but it skips a name that is already loading, so
          // the explicit clear covers that case as well.
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.caldedex.tibbilqulub.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String fileName =
            intent.getStringExtra("com.caldedex.tibbilqulub.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.caldedex.tibbilqulub.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String fileName =
            intent.getStringExtra("com.caldedex.tibbilqulub.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Receivers are created and registered in onCreate and unregistered and nulled in onDestroy. The
   * null checks there register each one only once.
   */
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private NotificationManager notificationManager;

  /**
   * Created lazily by getNotificationBuilder and reused for every download notification.
   */
  private NotificationCompat.Builder notificationBuilder;
  private AudioCache.StatusListener statusListener;

  /**
   * Name of the cache file that cacheMap belongs to. Empty means no file has been selected yet,
   * and selectFile then adopts the current map under the first name it gets without saving.
   */
  private String currentFileName = "";
  private String pendingFileName = "";
  /**
   * Name handed to the loader for a plain load that is still running. It is used to skip duplicate
   * loads and to match loader results; it is null until onCreate sets it to empty.
   */
  private String loadingFileName;
  /**
   * Name handed to the saver for a save that is still running. startSaver refuses to start a
   * second save for the same name until a saver result clears it.
   */
  private String savingFileName;

  /**
   * Counts downloads started by downloadWithOptions whose result has not been handled yet.
   * decrementForeground clamps it at zero.
   */
  private int foregroundCount;
  /**
   * URIs whose download is in flight. It is set back to null when it becomes empty, so null means
   * nothing is pending.
   */
  private Set<String> pendingUrls;

  /**
   * hasChanged compares changedTime with savedTime. For example, a change at 1000 followed by a
   * save started at 1500 and another change at 1600 leaves savedTime at 1500 after SAVED, so the
   * map still counts as changed.
   */
  private long changedTime;
  private long savedTime;
  private long savingTime;
  /**
   * Package-private and assigned in onCreate. Every broadcast helper sends through it, so none of
   * them may run before onCreate.
   */
  LocalBroadcastManager localBroadcastManager;
  /**
   * Static, so it is shared by every instance and outlives the service. It is a ConcurrentHashMap
   * created on first put, and it holds whichever maps have been registered under file names.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Passed as the first argument to every AudioCacheMap created here, and returned by
   * getCacheSize.
   */
  static final int CACHE_SIZE = 1024;

  static int getCacheSize() {
    return CACHE_SIZE;
  }

  /**
   * Reports deletions carried out by AudioCacheMap itself. Success becomes a DELETED broadcast;
   * failure becomes an ERROR broadcast whose message names the file path.
   */
  private AudioCacheMap.DeleteListener mapListener =
      new AudioCacheMap.DeleteListener() {

    @Override
    public final void onFileDeleted(final String fromUri, final String filePath, final boolean result) {
      if (result) {
        broadcastDeleted(fromUri, filePath);
      } else {
        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
      }
    }
  };
  /**
   * Replaced by switchToFile and mergeFileIntoCache and set to null in onDestroy. Every public
   * accessor checks it for null and falls back to an empty result.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(CACHE_SIZE, mapListener);

  /**
   * Attached to whichever map is current. A status change stamps changedTime so the next
   * saveIfChanged writes the map, then it broadcasts STATUS_CHANGE and forwards the change to
   * statusListener when one is set.
   */
  private AudioCache.StatusListener itemListener = new AudioCache.StatusListener() {

    @Override
    public final void onStatusChanged(String fromUri, CacheItem.Status status) {
      changedTime = System.currentTimeMillis();
      broadcastStatusChange(fromUri, status);
      if (statusListener != null) {
        statusListener.onStatusChanged(fromUri, status);
      }
    }
  };

  /**
   * Resets the shared builder's text to empty before counting one more download; the counting
   * happens in startForegroundNotification.
   */
  private void incrementForeground() {
    startForegroundNotification(getNotificationBuilder().
        setContentText("").build());

  }

  /**
   * Every call posts under the same notification id, so however many downloads run, there is a
   * single foreground notification.
   */
  private void startForegroundNotification(Notification notification) {
    foregroundCount += 1;
    startForeground(R.id.audio_download_notification,
        notification);

  }

  /**
   * A null map removes the entry for the name, and a null or empty name is ignored. The registry
   * is how a map is handed over to a service that receives only a file name.
   */
  public static void putCacheMap(final String fileName, final AudioCacheMap cacheMap) {
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (cacheMaps != null) {
        if (cacheMap != null) {
          cacheMaps.put(fileName, cacheMap);
        } else {
          cacheMaps.remove(fileName);
        }
      }
    }
  }

  /**
   * Returns null for an empty name, before the first put, or when no map is registered under the
   * name.
   */
  public static AudioCacheMap getCacheMap(final String fileName) {
    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
      return cacheMaps.get(fileName);
    }
    return null;
  }

  /**
   * Writes a notfound_ flag, for example notfound_cache2 for cache2, into private preferences
   * named after this class. mergeCache reads the same key; apply writes it asynchronously.
   */
  private static void markNotFound(final Context context, final String fileName) {
    if (fileName != null && fileName.length() > 0) {
      final SharedPreferences sharedPrefs =
          context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
          Context.MODE_PRIVATE);
      if (sharedPrefs != null) {
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Skips a save if the same name is already being saved. The map is registered under the name
   * before the saver starts, because the saver is given only the name. savingTime is taken before
   * the start, so later changes still count as unsaved.
   */
  private void startSaver(final String fileName, final AudioCacheMap cache) {
    if (fileName != null && fileName.length() > 0 &&
        cache != null && !fileName.equals(savingFileName)) {
      final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
      putCacheMap(fileName, cache);

      saverIntent.putExtra("com.caldedex.tibbilqulub.extra.FILENAME", fileName);
      savingFileName = fileName;
      savingTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, saverIntent);
    }
  }

  /**
   * If no map is registered for the file, the current map (a new one unless merge is set) is
   * registered under it at once and a load is started; the later LOADED broadcast calls back here
   * with merge set. If a map is registered, the
   * listeners move onto it. When merge is set and it is a different object, the current items are
   * merged in before it replaces cacheMap. currentFileName changes in both cases.
   */
  private void switchToFile(final String fileName, final boolean merge) {
    final AudioCacheMap newCache = getCacheMap(fileName);
    if (newCache == null) {
      // With merge set and an existing map, the same object is kept, so items added before a file
      // was chosen survive. Otherwise a fresh, empty map is used.
      if (!merge || cacheMap == null) {
        cacheMap = new AudioCacheMap(CACHE_SIZE, mapListener);
      }
      cacheMap.statusListener = itemListener;
      putCacheMap(fileName, cacheMap);
      // loadFile skips a name that is already loading, so calling this again while a load runs
      // does not start a second loader.
      loadFile(fileName);
    } else {
      newCache.deleteListener = mapListener;
      newCache.statusListener = itemListener;
      if (merge && cacheMap != null) {
        if (newCache != cacheMap) {
          newCache.mergeFrom(cacheMap);
        }
      }
      cacheMap = newCache;
    }
    // Set even while the load is still running, which is what lets the LOADED handler recognise
    // the result as belonging to the current file.
    currentFileName = fileName;
  }

  /**
   * Adopts the map loaded for another file as the current map, merges the current items into it,
   * and registers it under currentFileName. It then deletes the other file's stored copy, marks
   * that name as not found and drops it from the registry. Returns true only when a map was
   * registered for that name; the name being empty or current also gives false.
   */
  private boolean mergeFileIntoCache(final String fileName) {
    if (fileName != null && fileName.length() > 0) {
      if (!fileName.equals(currentFileName)) {
        final AudioCacheMap newCache = getCacheMap(fileName);
        if (newCache != null) {
          newCache.deleteListener = mapListener;
          newCache.statusListener = itemListener;
          if (newCache != cacheMap) {
            if (cacheMap != null) {
              newCache.mergeFrom(cacheMap);
            }
          }
          cacheMap = newCache;
          // If no file is current yet, putCacheMap ignores the empty name and the merged map stays
          // unregistered.
          putCacheMap(currentFileName, cacheMap);
          // getFileStreamPath resolves the name inside the app's private files directory.
          final File cacheFile = getFileStreamPath(fileName);
          final String cacheFilePath = cacheFile.getAbsolutePath();
          if (cacheFile.exists()) {
            (new FileDeleteTask(
                new FileDeleteTask.Callback() {

              @Override
              public final void onComplete(boolean result) {
                // nothing to do once the merged cache file is deleted
              }
            }))
                .execute(cacheFilePath);
          }
          // Recording the name as not found keeps mergeCache from merging the deleted file again.
          markNotFound(this, fileName);
          if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(fileName);
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Starts a save of the current file only when something changed after the last successful save
   * started.
   */
  private void saveIfChanged() {
    if (hasChanged()) {
      startSaver(currentFileName, cacheMap);
    }
  }

  /**
   * All AudioCache broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so they
   * reach only receivers registered in this process whose filters include that category.
   */
  private void broadcastAlreadyInCache(final String downloadUri, final String downloadPath) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.caldedex.tibbilqulub.AudioCache.broadcast.ALREADY_IN_CACHE");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.FROM_URI", downloadUri);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.TO_PATH", downloadPath);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Used for both loader and saver cancellations; the FILENAME extra tells them apart.
   */
  final void broadcastCancelled(final String fileName) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.caldedex.tibbilqulub.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastDeleted(final String fromUri, final String filePath) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.caldedex.tibbilqulub.AudioCache.broadcast.DELETED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.TO_PATH", filePath);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastDownloaded(final String downloadUri, final String downloadPath) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.caldedex.tibbilqulub.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.FROM_URI", downloadUri);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.TO_PATH", downloadPath);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastDownloading(final String downloadUri, final String downloadPath) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.caldedex.tibbilqulub.AudioCache.broadcast.DOWNLOADING");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.FROM_URI", downloadUri);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.TO_PATH", downloadPath);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Carries an empty FILE extra and no ERROR_MESSAGE, for failures that have no text of their own.
   */
  final void broadcastError() {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.caldedex.tibbilqulub.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.FILE", "");
    localBroadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastErrorMessage(final String file, final String error) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.caldedex.tibbilqulub.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.ERROR_MESSAGE", error);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.FILE", file);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastLoaded(final String fileName) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.caldedex.tibbilqulub.AudioCache.broadcast.LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastSaved(final String fileName) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.caldedex.tibbilqulub.AudioCache.broadcast.SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The first parameter receives the item's source URI from itemListener, sent as FILE, and the
   * status is sent as its enum name.
   */
  private void broadcastStatusChange(final String fileName,
      final CacheItem.Status status) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.caldedex.tibbilqulub.AudioCache.broadcast.STATUS_CHANGE");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.STATUS", status.name());
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.FILE", fileName);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IBinder onBind(final Intent intent) {
    // Each bind gets a new LocalBinder wrapping this service instance.
    return new LocalBinder<>(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // The channel id audio_cache must match the one getNotificationBuilder uses. The channel is
    // low importance, hidden on the lock screen, and has no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel =
          new NotificationChannel(
              "audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    // Replaces a missing map or the shared EMPTY map with a fresh one before the status listener
    // is attached.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(CACHE_SIZE, mapListener);
    }
    cacheMap.statusListener = itemListener;

    if (downloaderReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.caldedex.tibbilqulub.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.caldedex.tibbilqulub.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.caldedex.tibbilqulub.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.caldedex.tibbilqulub.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.caldedex.tibbilqulub.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.caldedex.tibbilqulub.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.caldedex.tibbilqulub.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.caldedex.tibbilqulub.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // Reset to empty on registration, so the saver result checks compare against a known value
        // and startSaver's duplicate check starts clear.
        savingFileName = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.caldedex.tibbilqulub.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.caldedex.tibbilqulub.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.caldedex.tibbilqulub.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.caldedex.tibbilqulub.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        // Reset to empty for the same reason, for loadFile's duplicate check and the loader result
        // checks.
        loadingFileName = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.caldedex.tibbilqulub.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.caldedex.tibbilqulub.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.caldedex.tibbilqulub.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onDestroy() {
    // Receivers are unregistered first, so results that arrive after this point are never applied
    // to this instance.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Must run before cacheMap is nulled below, because it hands that map to the saver.
    saveIfChanged();
    if (cacheMap != null) {
      // The map may stay referenced from the static registry, so its listeners are detached to
      // stop it calling into this destroyed service.
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Dispatches on the action. START and SET_ITEM only make sure the service is running.
    // SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given; if both are
    // empty, startSaver and loadFile do nothing.
    final String action = intent.getAction();
    if (action.equals("com.caldedex.tibbilqulub.AudioCache.action.START")) {
      // nothing to do
    } else if (action.equals("com.caldedex.tibbilqulub.AudioCache.action.SAVE_CACHE")) {
      String fileName =
          intent.getStringExtra("com.caldedex.tibbilqulub.extra.FILENAME");
      if (fileName == null || fileName.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          fileName = currentFileName;
        }
      }
      final boolean onlyIfChanged = intent.getBooleanExtra(
          "com.caldedex.tibbilqulub.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED set, the save runs only if hasChanged is true; without it, the save
      // always runs.
      if (!onlyIfChanged || hasChanged()) {
        saveCache(fileName);
      }
    } else if (action.equals("com.caldedex.tibbilqulub.AudioCache.action.LOAD_CACHE")) {
      String fileName =
          intent.getStringExtra("com.caldedex.tibbilqulub.extra.FILENAME");
      if (fileName == null || fileName.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          fileName = currentFileName;
        }
      }
      loadFile(fileName);
    } else if (action.equals("com.caldedex.tibbilqulub.AudioCache.action.SET_ITEM")) {
      // nothing to do
    } else if (action.equals("com.caldedex.tibbilqulub.AudioCache.action.DOWNLOAD")) {
      final String fromUri =
          intent.getStringExtra("com.caldedex.tibbilqulub.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("com.caldedex.tibbilqulub.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("com.caldedex.tibbilqulub.extra.AUTOPLAY", false);
      final PendingIntent autoplayIntent =
          intent.getParcelableExtra("com.caldedex.tibbilqulub.extra.AUTOPLAY_INTENT");
      downloadWithOptions(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.caldedex.tibbilqulub.AudioCache.action.DELETE")) {
      final String fromUri =
          intent.getStringExtra("com.caldedex.tibbilqulub.extra.FROM_URI");
      deleteCachedFile(fromUri);
    }

    // The system does not restart the service on its own after killing it.
    return START_NOT_STICKY;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onTaskRemoved(final Intent intent) {
    super.onTaskRemoved(intent);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onUnbind(final Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again later.
    return true;
  }

  /**
   * A name already being loaded is skipped. The loader is started with startService, not as a
   * foreground service. Clearing a matching pendingFileName stops the saver receiver from loading
   * the same file again.
   */
  final void loadFile(final String fileName) {
    if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
      final Intent loader = new Intent(this, AudioCacheLoader.class);
      loader.
          putExtra("com.caldedex.tibbilqulub.extra.FILENAME", fileName);
      loadingFileName = fileName;
      startService(loader);
      if (fileName.equals(pendingFileName)) {
        pendingFileName = "";
      }
    }
  }

  private void saveCache(final String fileName) {
    startSaver(fileName, cacheMap);
  }

  /**
   * All four item setters delegate to the current map and do nothing once onDestroy has cleared
   * it.
   */
  @Override
  public final void setItemSize(final String fromUri, final int size) {
    if (cacheMap != null) {
      cacheMap.setItemSize(fromUri, size);
    }
  }

  @Override
  public final void setItemSizeAndStatus(final String fromUri, final int size,
      final CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setItemSizeAndStatus(fromUri, size, status);
    }
  }

  @Override
  public final void setItemStatus(final String fromUri,
      final CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setItemStatus(fromUri, status);
    }
  }

  @Override
  public final void setItemKeep(final String fromUri, final boolean keep) {
    if (cacheMap != null) {
      cacheMap.setItemKeep(fromUri, keep);
    }
  }

  @Override
  public final boolean downloadFile(final String downloadUri) {
    // A plain request: no overwrite, no autoplay and no autoplay intent.
    return downloadWithOptions(downloadUri, false, false, null);
  }

  @Override
  public final String getCacheDirectory() {
    if (cacheMap != null) {
      return cacheMap.getCacheDirectory();
    }
    return "";
  }

  /**
   * False when nothing is pending or the URI is null.
   */
  final boolean isPending(String downloadUri) {
    return pendingUrls != null && downloadUri != null && pendingUrls.contains(downloadUri);
  }

  /**
   * Drops the set when it becomes empty, so isPending's null check also covers the case where
   * nothing is pending.
   */
  private void removePendingUrl(final String downloadUri) {
    if (pendingUrls != null) {
      pendingUrls.remove(downloadUri);
      if (pendingUrls.isEmpty()) {
        pendingUrls = null;
      }
    }
  }

  private void addPendingUrl(final String downloadUri) {
    if (pendingUrls == null) {
      pendingUrls = new ArraySet<String>();
    }
    pendingUrls.add(downloadUri);
  }

  /**
   * Built once and then reused. Text and progress set by callers stay on the shared builder until
   * they are set again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(
          getApplicationContext(), "audio_cache").
          setContentTitle(
              getString(R.string.status_downloading)).
          setCategory(NotificationCompat.CATEGORY_SERVICE).
          setSmallIcon(android.R.drawable.stat_sys_download).
          setTicker("").
          setOnlyAlertOnce(true).
          setOngoing(true).
          setShowWhen(false);
    }
    return notificationBuilder;
  }

  @Override
  public final CacheItem getCacheItem(final String fromUri) {
    if (cacheMap != null) {
      return cacheMap.getCacheItem(fromUri);
    }
    // With no map, an empty item is returned rather than null.
    return CacheItem.empty();
  }

  @Override
  public final boolean isLoaded(final String fromUri) {
    boolean loaded = false;
    if (cacheMap != null) {
      loaded = cacheMap.isLoaded(fromUri);
    }
    return loaded;
  }

  @Override
  public final boolean containsItem(final String fromUri) {
    boolean contains = false;
    if (cacheMap != null) {
      contains = cacheMap.containsItem(fromUri);
    }
    return contains;
  }

  /**
   * Like getTempPath below, returns an empty string when there is no map.
   */
  @Override
  public final String getFilePath(final String fromUri) {
    String filePath = "";
    if (cacheMap != null) {
      filePath = cacheMap.getFilePath(fromUri);
    }
    return filePath;
  }

  @Override
  public final String getTempPath(final String fromUri) {
    String tempPath = "";
    if (cacheMap != null) {
      tempPath = cacheMap.getTempPath(fromUri);
    }
    return tempPath;
  }

  /**
   * Skips names flagged as not found, and the current file. Otherwise it starts the loader with
   * MERGE_AND_DELETE, whose LOADED result goes to mergeFileIntoCache. loadingFileName is not
   * touched, so a merge can run alongside a plain load.
   */
  @Override
  public final void mergeCache(final String fileName) {
    if (fileName.length() > 0) {
      boolean isNotFound = false;
      final SharedPreferences sharedPrefs =
          getSharedPreferences(
              AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
      if (sharedPrefs != null) {
        isNotFound = sharedPrefs.getBoolean("notfound_" + fileName, false);
      }
      if (!isNotFound && !fileName.equals(currentFileName)) {
        final Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.caldedex.tibbilqulub.extra.FILENAME", fileName);
        loader.putExtra("com.caldedex.tibbilqulub.extra.MERGE_AND_DELETE", true);
        startService(loader);
      }
    }
  }

  /**
   * Re-selecting the current name does nothing. For example, with a current file a and a new name
   * b, the map is registered and saved under a. Then switchToFile without merge uses a map already
   * registered under b, or creates an empty one and starts loading b.
   */
  @Override
  public final void selectFile(final String fileName) {
    if (fileName.length() > 0) {
      if (cacheMap != null) {
        if (fileName.equals(currentFileName)) {
          return;
        }
        // With no file selected yet, the current map is kept and registered under the new name, so
        // items gathered so far are not lost.
        if (currentFileName == null || currentFileName.length() <= 0) {
          switchToFile(fileName, true);
          return;
        }
        putCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
      }
      switchToFile(fileName, false);
    }
  }

  /**
   * Returns true when the URI is already pending, is already cached with its file present, or a
   * new download was started. It returns false with no map, with an empty URI, or when storage is
   * not ready.
   */
  @Override
  public final boolean downloadWithOptions(final String downloadUri, final boolean overwrite,
      final boolean autoplay, final PendingIntent autoplayIntent) {
    boolean isDownloading = false;
    if (isPending(downloadUri)) {
      isDownloading = true;
    } else {
      if (cacheMap != null && downloadUri != null && downloadUri.length() > 0) {
        // overwrite skips this check. A cached item whose file is gone from disk falls through to
        // a new download.
        if (!overwrite && cacheMap.containsItem(downloadUri)) {
          final String filePath = cacheMap.getFilePath(downloadUri);
          final File fileTest = new File(filePath);
          if (fileTest.exists()) {
            // An item whose file is already on disk is marked READY and reported as
            // ALREADY_IN_CACHE, without contacting the downloader.
            cacheMap.setItemStatus(downloadUri, CacheItem.Status.READY);
            broadcastAlreadyInCache(downloadUri, filePath);
            isDownloading = true;
          }
        }
        if (!isDownloading && StorageUtils.isStorageReady()) {
          cacheMap.setItemStatus(downloadUri, CacheItem.Status.QUEUED);
          final File cacheFolder = new File(cacheMap.getCacheDirectory());
          cacheFolder.mkdirs();
          // A temp path is created and stored on the item, while the downloader is given the
          // item's final file path as TO_PATH.
          final String tempPath = cacheMap.createTempPath(downloadUri);
          cacheMap.setTempPath(downloadUri, tempPath);

          final Intent downloader = new Intent(this, FileDownloader.class);
          downloader.putExtra("com.caldedex.tibbilqulub.extra.FROM_URI", downloadUri);
          downloader.putExtra("com.caldedex.tibbilqulub.extra.TO_PATH",
              cacheMap.getFilePath(downloadUri));
          downloader.putExtra("com.caldedex.tibbilqulub.extra.ACCEPT_HEADER", "audio/*");
          downloader.putExtra("com.caldedex.tibbilqulub.extra.AUTOPLAY", autoplay);
          // Tags the download with the cache file that is current now. FileDownloaderReceiver
          // compares this tag with currentFileName when results arrive, so a download started
          // before a switch is routed to its own file.
          downloader.putExtra("com.caldedex.tibbilqulub.extra.AUDIO_CACHE_FILENAME", currentFileName);
          downloader.putExtra("com.caldedex.tibbilqulub.extra.TIMESTAMP", System.currentTimeMillis());
          if (autoplayIntent != null) {
            downloader.putExtra("com.caldedex.tibbilqulub.extra.AUTOPLAY_INTENT",
                autoplayIntent);
          }
          downloader.putExtra("com.caldedex.tibbilqulub.extra.OVERWRITE", overwrite);
          // Responses typed text/html are listed as unacceptable, along with the audio Accept
          // header set above.
          final ArrayList<String> unacceptable = new ArrayList<String>();
          unacceptable.add("text/html");
          downloader.putStringArrayListExtra("com.caldedex.tibbilqulub.extra.UNACCEPTABLE_MIME_TYPES",
              unacceptable);
          // Only a download that starts raises the foreground count and shows the download
          // notification; its result lowers it again.
          incrementForeground();
          startService(downloader);
          // Added after startService, so a second call for the same URI returns true without
          // starting another download.
          addPendingUrl(downloadUri);
          isDownloading = true;
        }
      }
    }
    return isDownloading;
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back as a downloader
   * CANCELLED broadcast, which releases the pending slot.
   */
  @Override
  public final void cancelDownload(final String downloadUri) {
    if (cacheMap != null && downloadUri != null && downloadUri.length() > 0) {
      final CacheItem.Status status = cacheMap.getItemStatus(downloadUri);
      if (status == CacheItem.Status.QUEUED ||
          status == CacheItem.Status.DOWNLOADING) {
        final Intent cancel = new Intent("com.caldedex.tibbilqulub.FileDownloader.action.CANCEL",
            null, getApplicationContext(), FileDownloader.class);
        cancel.putExtra("com.caldedex.tibbilqulub.extra.FROM_URI", downloadUri);
        cancel.putExtra("com.caldedex.tibbilqulub.extra.TIMESTAMP", System.currentTimeMillis());
        cancel.putExtra("com.caldedex.tibbilqulub.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(cancel);
      }
    }
  }

  /**
   * Returns true whenever the item is in the map, even if its path is empty or the deletion later
   * fails. A file that is already gone has its item reset at once; otherwise the reset happens in
   * the task callback.
   */
  @Override
  public final boolean deleteCachedFile(final String downloadUri) {
    boolean deleting = false;
    if (cacheMap != null && downloadUri != null && downloadUri.length() > 0) {
      if (StorageUtils.isStorageReady()) {
        if (cacheMap.containsItem(downloadUri)) {
          deleting = true;
          final String fileName = cacheMap.getFilePath(downloadUri);
          if (fileName != null && fileName.length() > 0) {
            final File fileTest = new File(fileName);
            if (fileTest.exists()) {
              (new FileDeleteTask(
                  new FileDeleteTask.Callback() {

                @Override
                public final void onComplete(boolean result) {
                  // After a successful delete, the item is no longer kept and is set back to
                  // READY, and DELETED is broadcast.
                  if (result) {
                      cacheMap.setItemKeep(downloadUri, false);
                      cacheMap.setItemStatus(downloadUri, CacheItem.Status.READY);
                      broadcastDeleted(downloadUri, fileName);
                  } else {
                      broadcastErrorMessage(downloadUri,
                          getString(R.string.unable_to_delete_file, fileName));
                  }
                }
              }))
                      .execute(fileName);
            } else {
              cacheMap.setItemKeep(downloadUri, false);
              cacheMap.setItemStatus(downloadUri, CacheItem.Status.READY);
            }
          }
        }
      }
    }
    return deleting;
  }

  /**
   * The count is clamped at zero. When it reaches zero, changes are saved and the foreground
   * notification is removed along with the foreground state.
   */
  private void decrementForeground() {
    foregroundCount -= 1;
    if (foregroundCount <= 0) {
      foregroundCount = 0;
      saveIfChanged();
      stopForeground(true);

    }
  }

  /**
   * Both times come from System.currentTimeMillis, so two events within the same millisecond
   * compare as not changed.
   */
  private boolean hasChanged() {
    return changedTime > savedTime;
  }

  /**
   * Cuts at the last '/', or at the last backslash if there is no '/'. For example, a/b/talk.mp3
   * gives talk.mp3, talk.mp3 stays as it is, and dir/ gives an empty string.
   */
  private static String fileNameOf(final String filePath) {
    if (filePath == null) {
      return "";
    }
    String result = filePath;
    int fileNameIndex = result.lastIndexOf('/');
    if (fileNameIndex < 0) {
      fileNameIndex = result.lastIndexOf('\\');
    }
    if (fileNameIndex >= 0) {
      fileNameIndex += 1;
      result = result.substring(fileNameIndex);
    }
    return result;
  }
}
