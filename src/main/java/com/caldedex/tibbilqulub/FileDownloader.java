/*
 * An IntentService: onStartCommand runs on the main thread for every intent, then onHandleIntent
 * takes them one by one on a worker. A download broadcasts DOWNLOADING, then PROGRESS at most
 * every 500 ms, and ends in exactly one of DOWNLOADED, CANCELLED or ERROR. A request cancelled
 * while still queued sends only CANCELLED. Cancellation works through the shared cancelled set,
 * which the copy loop checks after every write.
 */
package com.caldedex.tibbilqulub;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through local broadcasts that
 * carry the request's extras, so that AudioCacheService can match them to its downloads.
 */
public class FileDownloader extends IntentService {

  /**
   * Told of the bytes copied so far after each write; returning false stops the copy.
   */
  interface Progress {
    boolean onProgress(long copied);
  }

  /**
   * Copies in to out until the end of in or until progress, which may be null, returns false.
   * Returns the number of bytes copied.
   */
  static long copy(final InputStream in, final OutputStream out, final Progress progress)
      throws IOException {
    // Example: 20000 bytes read in full 8192-byte chunks give progress 8192, 16384 and 20000. A
    // false return breaks only after the chunk is written, so the returned count includes it.
    final byte[] buffer = new byte[8192];
    long copied = 0;
    int count;
    while ((count = in.read(buffer)) != -1) {
      out.write(buffer, 0, count);
      copied += count;
      if (progress != null && !progress.onProgress(copied)) {
        break;
      }
    }
    return copied;
  }

  /**
   * URIs whose downloads are cancelled. onStartCommand adds them on the main thread at once, so
   * that the running or queued download sees it; the CANCEL intent itself, queued behind the
   * downloads it was meant for, removes its URI again.
   */
  private final Set<String> cancelled =
      Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  /**
   * Used only on the worker thread and reset to 0 for each download, so the first write always
   * sends a PROGRESS.
   */
  private long progressTime;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null &&
        "com.caldedex.tibbilqulub.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      final String fromUri = intent.getStringExtra("com.caldedex.tibbilqulub.extra.FROM_URI");
      // A CANCEL without FROM_URI marks nothing.
      if (fromUri != null) {
        cancelled.add(fromUri);
      }
    }
    // super queues the intent, CANCEL included, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String fromUri = intent.getStringExtra("com.caldedex.tibbilqulub.extra.FROM_URI");
    if ("com.caldedex.tibbilqulub.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      // Example: A is downloading, B is queued, and CANCEL B arrives. B is marked at once and
      // answered CANCELLED when its turn comes; then this removes the mark, so a later request for
      // B downloads again.
      cancelled.remove(fromUri);
    } else if (cancelled.contains(fromUri)) {
      send(result("com.caldedex.tibbilqulub.FileDownloader.broadcast.CANCELLED", intent));
    } else {
      download(intent, fromUri);
    }
  }

  /**
   * The body goes to TO_PATH plus ".part" (AudioCacheMap.createTempPath) and is renamed to TO_PATH
   * once complete. Without OVERWRITE, a file already at TO_PATH counts as the download.
   */
  private void download(final Intent intent, final String fromUri) {
    final String toPath = intent.getStringExtra("com.caldedex.tibbilqulub.extra.TO_PATH");
    final File file = new File(toPath);
    final File temp = new File(toPath + ".part");
    // Sent before the existence check, so a file already present still yields DOWNLOADING, then
    // DOWNLOADED.
    send(result("com.caldedex.tibbilqulub.FileDownloader.broadcast.DOWNLOADING", intent));
    if (!intent.getBooleanExtra("com.caldedex.tibbilqulub.extra.OVERWRITE", false) &&
        file.exists()) {
      send(result("com.caldedex.tibbilqulub.FileDownloader.broadcast.DOWNLOADED", intent));
      return;
    }
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      final String accept = intent.getStringExtra("com.caldedex.tibbilqulub.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      final int code = connection.getResponseCode();
      // getResponseCode sends the request; any code outside 2xx, such as 404, ends as ERROR with a
      // message of HTTP 404 and the server's reason.
      if (code < 200 || code > 299) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      }
      final String contentType = connection.getContentType();
      // Only the type before any parameter, lowercased: audio/MPEG; charset=x gives audio/mpeg. A
      // missing header gives the empty string. Listed types must be lowercase to match.
      final String mimeType = contentType == null ? "" :
          contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
      final ArrayList<String> unacceptable = intent.getStringArrayListExtra(
          "com.caldedex.tibbilqulub.extra.UNACCEPTABLE_MIME_TYPES");
      if (unacceptable != null && unacceptable.contains(mimeType)) {
        throw new IOException("Unacceptable MIME type " + mimeType);
      }
      // getContentLength is -1 when the length is unknown, and TOTAL_BYTES then carries -1.
      final long total = connection.getContentLength();
      progressTime = 0;
      try (InputStream in = connection.getInputStream();
          OutputStream out = new FileOutputStream(temp)) {
        copy(in, out, new Progress() {

          @Override
          public boolean onProgress(final long copied) {
            // At most twice a second: each PROGRESS posts the notification anew.
            final long now = System.currentTimeMillis();
            if (now - progressTime >= 500) {
              progressTime = now;
              send(result("com.caldedex.tibbilqulub.FileDownloader.broadcast.PROGRESS", intent).
                  putExtra("com.caldedex.tibbilqulub.extra.PROGRESS_BYTES", copied).
                  putExtra("com.caldedex.tibbilqulub.extra.TOTAL_BYTES", total));
            }
            return !cancelled.contains(fromUri);
          }
        });
      }
      // Checked again after the copy, which catches a cancel that broke the loop as well as one
      // that arrived after the last chunk; the partial temp file is removed.
      if (cancelled.contains(fromUri)) {
        temp.delete();
        send(result("com.caldedex.tibbilqulub.FileDownloader.broadcast.CANCELLED", intent));
      } else if (temp.renameTo(file)) {
        send(result("com.caldedex.tibbilqulub.FileDownloader.broadcast.DOWNLOADED", intent));
      } else {
        throw new IOException("Unable to write " + toPath);
      }
    } catch (final IOException e) {
      temp.delete();
      // Deleting the temp file leaves nothing partial behind. An exception without a message falls
      // back to toString, which gives at least the class name.
      send(result("com.caldedex.tibbilqulub.FileDownloader.broadcast.ERROR", intent).
          putExtra("com.caldedex.tibbilqulub.extra.ERROR_MESSAGE",
              e.getMessage() != null ? e.getMessage() : e.toString()));
    } finally {
      if (connection != null) {
        // Runs on every path out of the try; the early return above happens before a connection
        // exists.
        connection.disconnect();
      }
    }
  }

  /**
   * The broadcast carries all of the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
   * AUTOPLAY and AUTOPLAY_INTENT as given.
   */
  private static Intent result(final String action, final Intent request) {
    final Intent broadcast = new Intent(action);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // PROGRESS and ERROR add their own extras on top of these.
    broadcast.putExtras(request);
    return broadcast;
  }

  private void send(final Intent broadcast) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
