/*
 * Drives FileDownloader end to end against a local HttpServer and checks what it leaves behind in
 * the cache. The download paths are a complete fetch with autoplay, a cancel made mid-transfer,
 * refusal of HTML and 404 responses, and skipping a file that is already cached unless OVERWRITE
 * is set. Each request's path chooses the server's reply. The latches let a test hold /slow.mp3
 * halfway through its body. The hits counter shows which downloads actually reached the network.
 */
package com.caldedex.tibbilqulub;

import static com.caldedex.tibbilqulub.CacheItem.Status.CANCELLED;
import static com.caldedex.tibbilqulub.CacheItem.Status.DOWNLOADED;
import static com.caldedex.tibbilqulub.CacheItem.Status.DOWNLOADING;
import static com.caldedex.tibbilqulub.CacheItem.Status.ERROR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest extends AudioCacheTestBase {
  /**
   * Every successful reply sends all 100000 bytes in two writes of 50000.
   */
  static final byte[] BODY = new byte[100000];
  HttpServer server;
  /**
   * Counts every request, including the 404 and HTML ones, so a test can prove that a request was
   * never made.
   */
  final AtomicInteger hits = new AtomicInteger();
  final CountDownLatch halfSent = new CountDownLatch(1);
  final CountDownLatch release = new CountDownLatch(1);

  @Before
  public void startServer() throws Exception {
    // Marks one byte so the file on disk is not all zeros, and the array comparison also checks
    // that byte's position.
    BODY[7] = 7;
    // Port 0 takes any free port; uri() reads the real one back from the server's address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      hits.incrementAndGet();
      // An .html path gets text/html, which the downloader must reject; every other path is served
      // as audio/mpeg.
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
      if (path.equals("/missing.mp3")) {
        // A length of -1 sends the 404 with no response body at all.
        exchange.sendResponseHeaders(404, -1);
      } else {
        // The fixed Content-Length of 100000 matches the two 50000-byte writes below.
        exchange.sendResponseHeaders(200, BODY.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(BODY, 0, 50000);
          out.flush();
          // Only /slow.mp3 pauses after its first half, waiting for release for up to 10 seconds,
          // while the other paths stream straight through.
          if (path.equals("/slow.mp3")) {
            halfSent.countDown();
            release.await(10, TimeUnit.SECONDS);
          }
          out.write(BODY, 50000, 50000);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
      exchange.close();
    });
    server.start();
  }

  @After
  public void stopServer() {
    // Frees a handler that may still be parked on release, so stopping the server does not leave
    // it waiting out its 10 seconds.
    release.countDown();
    server.stop(0);
  }

  String uri(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  Intent download(String path) {
    return new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", uri(path));
  }

  ShadowNotificationManager notifications() {
    return shadowOf(context.getSystemService(NotificationManager.class));
  }

  @Test
  public void downloadsAFileIntoTheCache() throws Exception {
    String uri = uri("/a.mp3");
    PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    send(download("/a.mp3").putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
    // This check runs before runServices, so the notification must already be posted once the
    // request is sent.
    assertEquals("audio_cache", notifications().getNotification(R.id.audio_download_notification).getChannelId());
    runServices();
    String path = cache.getFilePath(uri);
    assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
    assertEquals(DOWNLOADED, cache.getCacheItem(uri).status);
    assertTrue(cache.getCacheItem(uri).keep);
    for (String name : new String[] {"DOWNLOADING", "DOWNLOADED"}) {
      assertEquals(uri, heard(name).getStringExtra(X + "FROM_URI"));
      assertEquals(path, heard(name).getStringExtra(X + "TO_PATH"));
    }
    // The notification is gone once the download finishes, and the autoplay PendingIntent has
    // fired as the first broadcast.
    assertNull(notifications().getNotification(R.id.audio_download_notification));
    assertEquals("play", shadowOf(context).getBroadcastIntents().get(0).getAction());
  }

  @Test
  public void cancelStopsARunningDownload() throws Exception {
    String uri = uri("/slow.mp3");
    send(download("/slow.mp3"));
    // Unlike runServices, this keeps the service alive so a second start command can reach the
    // same running instance.
    ServiceController<FileDownloader> downloader = // runs it on its own worker thread
        Robolectric.buildService(FileDownloader.class, nextService()).create().startCommand(0, 1);
    // Waits until the first 50000 bytes are out, so the transfer is really in flight when it is
    // cancelled.
    assertTrue(halfSent.await(10, TimeUnit.SECONDS));
    idle();
    assertEquals(DOWNLOADING, cache.getCacheItem(uri).status);
    cache.cancelDownload(uri);
    // Delivers the next queued start intent as start id 2 to the running service, then lets the
    // server finish the body.
    downloader.get().onStartCommand(nextService(), 0, 2);
    release.countDown();
    // Polls for up to 100 × 50 ms = 5 seconds, idling between polls, until the status leaves
    // DOWNLOADING.
    for (int i = 0; i < 100 && cache.getCacheItem(uri).status == DOWNLOADING; i++) {
      Thread.sleep(50);
      idle();
    }
    assertEquals(CANCELLED, cache.getCacheItem(uri).status);
    // A cancel must remove both the temporary file and the final file.
    assertFalse(new File(cache.getFilePath(uri)).exists());
    assertFalse(new File(cache.getTempPath(uri)).exists());
  }

  @Test
  public void refusesErrorsAndFilesAlreadyCached() throws Exception {
    send(download("/page.html"));
    runServices();
    assertEquals(ERROR, cache.getCacheItem(uri("/page.html")).status);
    assertTrue(heard("ERROR").getStringExtra(X + "FILE").contains("text/html"));
    assertFalse(new File(cache.getFilePath(uri("/page.html"))).exists());

    send(download("/missing.mp3"));
    runServices();
    assertEquals(ERROR, cache.getCacheItem(uri("/missing.mp3")).status);
    assertTrue(heard("ERROR").getStringExtra(X + "FILE").contains("404"));

    send(download("/a.mp3"));
    runServices();
    // The second request for a cached file is answered without starting a service and without a
    // notification.
    send(download("/a.mp3"));
    idle();
    assertEquals(uri("/a.mp3"), heard("ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
    assertNull(nextService());
    assertNull(notifications().getNotification(R.id.audio_download_notification));
    send(download("/a.mp3").putExtra(X + "OVERWRITE", true));
    runServices();
    // Four requests reach the server: page.html, missing.mp3, the first a.mp3 and the OVERWRITE
    // a.mp3. The cached repeat never does.
    assertEquals(4, hits.get());
  }
}
