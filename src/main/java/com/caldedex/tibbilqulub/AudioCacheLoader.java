/*
 * Runs on the IntentService worker, one request at a time. A fresh map sized by
 * AudioCacheService.getCacheSize() reads the named file from the app's private files and is
 * registered only if the read succeeds. The outcome goes out as a local broadcast of LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
package com.caldedex.tibbilqulub;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService under that
 * name.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String fileName = intent.getStringExtra("com.caldedex.tibbilqulub.extra.FILENAME");
    // Stays ERROR unless a branch below changes it, so any other IOException reports ERROR,
    // including the one read throws for a malformed line.
    String result = "com.caldedex.tibbilqulub.AudioCacheLoader.broadcast.ERROR";
    try {
      final AudioCacheMap cacheMap =
          new AudioCacheMap(AudioCacheService.getCacheSize(), null);
      cacheMap.read(getFileStreamPath(fileName));
      // A partly read map is dropped: registration is reached only when read returned without
      // throwing.
      AudioCacheService.putCacheMap(fileName, cacheMap);
      result = "com.caldedex.tibbilqulub.AudioCacheLoader.broadcast.LOADED";
    } catch (final FileNotFoundException e) {
      result = "com.caldedex.tibbilqulub.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    } catch (final IOException e) {
      // reported as ERROR
    }
    final Intent broadcast = new Intent(result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.FILENAME", fileName);
    // Echoed from the request, false when absent, so the receiver gets it together with the
    // result.
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.MERGE_AND_DELETE", intent.getBooleanExtra(
        "com.caldedex.tibbilqulub.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
