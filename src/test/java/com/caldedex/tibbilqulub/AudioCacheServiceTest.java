/*
 * Tests AudioCacheService through its binder and start commands under Robolectric. The cases cover
 * saving and reloading the index file, selecting and merging cache files, and recording a download
 * for a file that is no longer current. They also cover per-item updates and their broadcasts,
 * file deletion, eviction from a bounded map and skipping unchanged saves. Each test drives the
 * service, runs the services it started, then checks the broadcasts heard and the files written.
 */
package com.caldedex.tibbilqulub;

import static com.caldedex.tibbilqulub.CacheItem.Status.DOWNLOADED;
import static com.caldedex.tibbilqulub.CacheItem.Status.QUEUED;
import static com.caldedex.tibbilqulub.CacheItem.Status.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends AudioCacheTestBase {
  /**
   * Two track URLs used only as cache keys; nothing is fetched from them.
   */
  static final String U = "http://example.org/u.mp3";
  static final String V = "http://example.org/v.mp3";

  /**
   * Reads a saved cache file into a separate map holding up to 10 items, so a test can inspect a
   * file without touching the service's current map.
   */
  AudioCacheMap read(String fileName) throws Exception {
    AudioCacheMap map = new AudioCacheMap(10, null);
    map.read(context.getFileStreamPath(fileName));
    return map;
  }

  /**
   * Makes the parent directories first. The assertion fails the test if the file already existed.
   */
  static File createFile(String path) throws Exception {
    File file = new File(path);
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());
    return file;
  }

  @Test
  public void savesTheIndexAndLoadsItBackInANewService() throws Exception {
    // Size 42, DOWNLOADED and keep are set before the save, so the reload below can check that
    // each survives the round trip through the file.
    cache.setItemSizeAndStatus(U, 42, DOWNLOADED);
    cache.setItemKeep(U, true);
    String path = cache.getFilePath(U);
    send(new Intent(A + "SAVE_CACHE").putExtra(X + "FILENAME", "index"));
    // The save happens in a started service, which runServices executes; SAVED then names the
    // file.
    runServices();
    assertEquals("index", heard("SAVED").getStringExtra(X + "FILENAME"));

    controller.destroy();
    AudioCacheService.putCacheMap("index", null); // a new process: only the file is left
    start();
    // Selecting the file makes the new service load it, and LOADED names it.
    cache.selectFile("index");
    runServices();
    assertEquals("index", heard("LOADED").getStringExtra(X + "FILENAME"));
    CacheItem item = cache.getCacheItem(U);
    assertEquals(path, item.filePath);
    assertEquals(42, item.size);
    assertEquals(DOWNLOADED, item.status);
    assertTrue(item.keep);

    // Loading a file that doesn't exist ends in an ERROR broadcast rather than an exception.
    send(new Intent(A + "LOAD_CACHE").putExtra(X + "FILENAME", "missing"));
    runServices();
    assertNotNull(heard("ERROR"));
  }

  @Test
  public void selectsAFileAndMergesAnother() throws Exception {
    cache.setItemStatus(U, READY); // gathered before any file is selected
    cache.selectFile("a");
    runServices();
    cache.selectFile("b"); // saves a
    runServices();
    // Switching to b leaves the in-memory map without U, while the saved file a still holds it.
    assertFalse(cache.containsItem(U));
    assertTrue(read("a").containsItem(U));

    cache.setItemStatus(V, QUEUED);
    // Merging a adds its items to the current ones. U returns, V stays, and file a is deleted.
    cache.mergeCache("a");
    runServices();
    assertTrue(cache.containsItem(U));
    assertTrue(cache.containsItem(V));
    assertFalse(context.getFileStreamPath("a").exists());
    cache.mergeCache("a");
    // With a gone, a second merge starts no service at all.
    assertNull(nextService());
  }

  @Test
  public void recordsADownloadForACacheFileNoLongerCurrent() throws Exception {
    // a is selected and then replaced by b, so a is no longer the current file.
    cache.selectFile("a");
    cache.selectFile("b");
    runServices();
    String path = new File(cache.getCacheDirectory(), "u.mp3").getPath();
    // Plays the FileDownloader's DOWNLOADED broadcast for a download made on behalf of file a.
    LocalBroadcastManager.getInstance(context).sendBroadcast(
        new Intent("com.caldedex.tibbilqulub.FileDownloader.broadcast.DOWNLOADED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(X + "FROM_URI", U)
            .putExtra(X + "TO_PATH", path)
            .putExtra(X + "AUDIO_CACHE_FILENAME", "a"));
    runServices();
    // The item is written into file a as DOWNLOADED and kept, with the given path. The current map
    // stays without it, and the service still rebroadcasts the download.
    CacheItem item = read("a").getCacheItem(U);
    assertEquals(DOWNLOADED, item.status);
    assertTrue(item.keep);
    assertEquals(path, item.filePath);
    assertFalse(cache.containsItem(U));
    assertEquals(path, heard("DOWNLOADED").getStringExtra(X + "TO_PATH"));
  }

  @Test
  public void keepsItemsThroughTheBinder() {
    // An unknown URL is not loaded and has an empty file path.
    assertFalse(cache.isLoaded(U));
    assertEquals("", cache.getFilePath(U));
    cache.setItemSizeAndStatus(U, 7, QUEUED);
    cache.setItemStatus(U, QUEUED);
    cache.setItemSize(U, 9);
    cache.setItemKeep(U, true);
    cache.setItemStatus(U, DOWNLOADED);
    // Status broadcasts are delivered on the main looper, so they are heard only after idling.
    idle();
    assertTrue(cache.isLoaded(U));
    assertTrue(cache.containsItem(U));
    CacheItem item = cache.getCacheItem(U);
    // The later setItemSize wins, giving 9 rather than the 7 set first.
    assertEquals(9, item.size);
    assertTrue(item.keep);
    assertEquals(DOWNLOADED, item.status);
    assertEquals("", cache.getTempPath(U));
    assertTrue(cache.getCacheDirectory().startsWith(Environment.getExternalStorageDirectory().getPath()));
    // The file path is the cache directory joined with the URL encoded by Uri.encode.
    assertEquals(new File(cache.getCacheDirectory(), Uri.encode(U)).getPath(), cache.getFilePath(U));
    List<String> changes = new ArrayList<>();
    for (Intent intent : heard) {
      changes.add(intent.getStringExtra(X + "FILE") + " " + intent.getStringExtra(X + "STATUS"));
    }
    // Three status sets give only two broadcasts. Setting QUEUED again is not broadcast, and
    // changes to size or keep broadcast nothing.
    assertEquals("[" + U + " QUEUED, " + U + " DOWNLOADED]", changes.toString());
  }

  @Test
  public void deletesAnItemsFile() throws Exception {
    cache.setItemKeep(U, true);
    cache.setItemStatus(U, DOWNLOADED);
    File file = createFile(cache.getFilePath(U));
    // DELETE removes the file, resets the item to READY with keep cleared, and broadcasts DELETED
    // with the file's path.
    send(new Intent(A + "DELETE").putExtra(X + "FROM_URI", U));
    idle();
    assertFalse(file.exists());
    assertEquals(READY, cache.getCacheItem(U).status);
    assertFalse(cache.getCacheItem(U).keep);
    assertEquals(file.getPath(), heard("DELETED").getStringExtra(X + "TO_PATH"));

    heard.clear();
    cache.setItemKeep(U, true);
    assertTrue(cache.deleteCachedFile(U)); // the file is already gone
    idle();
    // The call reports success and clears keep. With no file removed, no DELETED is broadcast.
    assertFalse(cache.getCacheItem(U).keep);
    assertNull(heard("DELETED"));
  }

  @Test
  public void pushedOutItemsLoseTheirFilesUnlessKept() throws Exception {
    List<String> deleted = new ArrayList<>();
    // A map holding one item, whose callback records each pushed-out URL with the result it
    // reports.
    AudioCacheMap map = new AudioCacheMap(1, (uri, path, result) -> deleted.add(uri + " " + result));
    map.setItemKeep(U, true);
    File kept = createFile(map.getFilePath(U));
    map.setItemStatus(V, READY);
    File plain = createFile(map.getFilePath(V));
    // Adding a third item pushes out U and V. U was kept, so it loses its entry but keeps its
    // file; V's file is deleted and the callback reports true.
    map.setItemStatus("http://example.org/w.mp3", READY);
    assertTrue(kept.exists());
    assertFalse(plain.exists());
    assertEquals("[" + V + " true]", deleted.toString());
    assertFalse(map.containsItem(U));
  }

  @Test
  public void aMergeIsNotRetriedOnceItsFileWasNotFound() throws Exception {
    // A merge of a file that doesn't exist runs once, and the second call starts no service.
    cache.mergeCache("gone");
    runServices();
    cache.mergeCache("gone");
    assertNull(nextService());
  }

  @Test
  public void savesOnlyWhenChanged() throws Exception {
    cache.selectFile("a");
    cache.setItemStatus(U, READY);
    // A plain SAVE_CACHE always starts the saver.
    send(new Intent(A + "SAVE_CACHE"));
    runServices();
    Intent onlyIfChanged = new Intent(A + "SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true);
    // Nothing has changed since that save, so ONLY_IF_CHANGED starts no service.
    send(onlyIfChanged);
    assertNull(nextService());
    Thread.sleep(2);
    cache.setItemStatus(U, QUEUED);
    send(onlyIfChanged);
    Thread.sleep(2);
    cache.setItemStatus(V, READY); // changed before the saver reports
    runServices();
    send(onlyIfChanged);
    // V changed while the save was running, so that change still counts as unsaved and the next
    // ONLY_IF_CHANGED starts AudioCacheSaver.
    assertEquals(AudioCacheSaver.class.getName(), nextService().getComponent().getClassName());
  }
}
