/*
 * On its worker thread, it looks up the map registered under FILENAME and writes it to the
 * app-private file of that name. It broadcasts SAVED, or ERROR when no map is registered or the
 * write fails. It runs in the foreground under the notification built here.
 */
package com.caldedex.tibbilqulub;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the cache file of that name.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * Shown by the services that AudioCacheService starts in the foreground, on its channel.
   */
  static Notification notification(final Context context) {
    // The channel id is audio_cache and no timestamp is shown, so the notification holds only the
    // title string and a sync icon.
    return new NotificationCompat.Builder(context, "audio_cache").
        setContentTitle(context.getString(R.string.audio_manager_notification_channel)).
        setCategory(NotificationCompat.CATEGORY_SERVICE).
        setSmallIcon(android.R.drawable.stat_notify_sync).
        setShowWhen(false).
        build();
  }

  /**
   * Started with startForegroundService. The id differs from the download notification's, which
   * stays while this service stops.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // After startForegroundService, startForeground must follow soon or the system ends the
    // service with an error; calling it in onCreate covers every intent.
    startForeground(1, notification(this));
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String fileName = intent.getStringExtra("com.caldedex.tibbilqulub.extra.FILENAME");
    final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
    String result = "com.caldedex.tibbilqulub.AudioCacheSaver.broadcast.ERROR";
    if (cacheMap != null) {
      try {
        cacheMap.write(getFileStreamPath(fileName));
        result = "com.caldedex.tibbilqulub.AudioCacheSaver.broadcast.SAVED";
      } catch (final IOException e) {
        // reported as ERROR
      }
    }
    final Intent broadcast = new Intent(result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.caldedex.tibbilqulub.extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
