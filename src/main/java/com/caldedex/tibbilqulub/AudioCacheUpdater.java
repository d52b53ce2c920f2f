/*
 * Handles only the SET_DOWNLOADED action, one intent at a time on its worker. A map already
 * registered with AudioCacheService is changed in place, so the service sees the change. Otherwise
 * a map read from the file is changed and only written back. Every request ends in a broadcast of
 * SAVED, CANCELLED or ERROR.
 */
package com.caldedex.tibbilqulub;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: its registered map,
 * else the map read from the file, marks KEY downloaded and kept at PATH and is saved.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  /**
   * Started with startForegroundService.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // Id 2 rather than AudioCacheSaver's 1, so both can run in the foreground at once, each with
    // its own notification.
    startForeground(2, AudioCacheSaver.notification(this));
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String fileName =
        intent.getStringExtra("com.caldedex.tibbilqulub.extra.AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra("com.caldedex.tibbilqulub.extra.KEY");
    final String path = intent.getStringExtra("com.caldedex.tibbilqulub.extra.PATH");
    String result = "com.caldedex.tibbilqulub.AudioCacheUpdater.broadcast.ERROR";
    if ("com.caldedex.tibbilqulub.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
        intent.getAction())) {
      final File file = getFileStreamPath(fileName);
      try {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap == null) {
          cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
          // If the file cannot be opened, FileNotFoundException is thrown here and the request
          // ends as CANCELLED. A malformed file gives ERROR, and the file is left as it was.
          cacheMap.read(file);
        }
        cacheMap.setDownloaded(key, path);
        cacheMap.write(file);
        result = "com.caldedex.tibbilqulub.AudioCacheUpdater.broadcast.SAVED";
      } catch (final FileNotFoundException e) {
        // The file is gone (merged into another and deleted): there is nothing to record it in.
        result = "com.caldedex.tibbilqulub.AudioCacheUpdater.broadcast.CANCELLED";
      } catch (final IOException e) {
        // reported as ERROR
      }
    }
    final Intent broadcast = new Intent(result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.KEY", key);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.PATH", path);
    // The request's autoplay values are passed back untouched, so the receiver gets them along
    // with the key and path of the recorded download.
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.AUTOPLAY",
        intent.getBooleanExtra("com.caldedex.tibbilqulub.extra.AUTOPLAY", false));
    final Parcelable autoplayIntent =
        intent.getParcelableExtra("com.caldedex.tibbilqulub.extra.AUTOPLAY_INTENT");
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.AUTOPLAY_INTENT", autoplayIntent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
