/*
 * Built on an access-ordered LinkedHashMap keyed by URI, so every get counts as use. A put that
 * takes the size past maxSize evicts the least recently used item and deletes its file unless it
 * is kept. Setters create an item on first use, with a path derived from the URI, and
 * setItemStatus notifies statusListener. write stores the items as tab-separated lines, and read
 * restores them in the same order.
 */
package com.caldedex.tibbilqulub;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URI, at most the size given, the least recently used pushed out first. Each
 * URI's file lies under the cache directory on external storage. The service uses a map on the
 * main thread while the saver and updater write it on theirs, so its members lock it.
 */
public class AudioCacheMap {

  /**
   * Told of each file that the map deletes, and whether the delete succeeded.
   */
  public interface DeleteListener {
    void onFileDeleted(String fromUri, String filePath, boolean result);
  }

  /**
   * With maxSize 0, every item added is pushed out again at once, so this map stays empty.
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  AudioCache.StatusListener statusListener;
  DeleteListener deleteListener;

  private final Map<String, CacheItem> items;

  public AudioCacheMap(final int maxSize, final DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
    // The third argument true orders entries by access, not insertion; get and put count as
    // access, containsKey does not. Example with maxSize 2: put A, put B, get A, put C evicts B.
    items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {

      /**
       * An item pushed out loses its file unless it is kept.
       */
      @Override
      protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
        if (size() <= maxSize) {
          return false;
        }
        final CacheItem item = eldest.getValue();
        final File file = new File(item.filePath);
        // A file already gone is not reported to deleteListener, and a kept item is still removed
        // from the map, only its file stays.
        if (!item.keep && file.exists()) {
          final boolean result = file.delete();
          if (AudioCacheMap.this.deleteListener != null) {
            AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), item.filePath, result);
          }
        }
        return true;
      }
    };
  }

  /**
   * The other map's items go into this one, replacing any for the same URI.
   */
  void mergeFrom(final AudioCacheMap other) {
    final Map<String, CacheItem> newer;
    // Copies under other's lock and releases it before taking this one, so one thread never holds
    // both locks. The CacheItem objects are shared, not copied, and putAll may evict this map's
    // oldest items.
    synchronized (other) {
      newer = new LinkedHashMap<String, CacheItem>(other.items);
    }
    synchronized (this) {
      items.putAll(newer);
    }
  }

  synchronized boolean containsItem(final String fromUri) {
    return items.containsKey(fromUri);
  }

  boolean isLoaded(final String fromUri) {
    return containsItem(fromUri);
  }

  /**
   * An unknown URI gives CacheItem.empty().
   */
  synchronized CacheItem getCacheItem(final String fromUri) {
    // get counts as use and moves the item to the newest end.
    final CacheItem item = items.get(fromUri);
    return item != null ? item : CacheItem.empty();
  }

  CacheItem.Status getItemStatus(final String fromUri) {
    return getCacheItem(fromUri).status;
  }

  String getFilePath(final String fromUri) {
    return getCacheItem(fromUri).filePath;
  }

  String getTempPath(final String fromUri) {
    return getCacheItem(fromUri).tempPath;
  }

  String getCacheDirectory() {
    return new File(Environment.getExternalStorageDirectory(), "tibbilqulub").getAbsolutePath();
  }

  /**
   * Where FileDownloader writes the URI's file until it is complete.
   */
  String createTempPath(final String fromUri) {
    return pathOf(fromUri) + ".part";
  }

  synchronized void setTempPath(final String fromUri, final String tempPath) {
    item(fromUri).tempPath = tempPath;
  }

  synchronized void setItemKeep(final String fromUri, final boolean keep) {
    item(fromUri).keep = keep;
  }

  synchronized void setItemSize(final String fromUri, final int size) {
    item(fromUri).size = size;
  }

  synchronized void setItemSizeAndStatus(final String fromUri, final int size,
      final CacheItem.Status status) {
    // setItemSize already adds an unknown URI, so setItemStatus then treats it as known and
    // notifies only if status differs from READY. The lock is reentrant, so both nested calls run
    // under it.
    setItemSize(fromUri, size);
    setItemStatus(fromUri, status);
  }

  /**
   * An unknown URI is added. The listener hears of new items and of actual changes.
   */
  synchronized void setItemStatus(final String fromUri, final CacheItem.Status status) {
    final boolean added = !items.containsKey(fromUri);
    final CacheItem item = item(fromUri);
    if (added || item.status != status) {
      item.status = status;
      if (statusListener != null) {
        statusListener.onStatusChanged(fromUri, status);
      }
    }
  }

  /**
   * Records a finished download: the file at filePath, kept.
   */
  synchronized void setDownloaded(final String fromUri, final String filePath) {
    // Setting filePath adds an unknown item first, and the listener still hears of it because
    // DOWNLOADED differs from a new item's READY.
    item(fromUri).filePath = filePath;
    setItemKeep(fromUri, true);
    setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
  }

  /**
   * One line per item, oldest first: URI, path, size, status and keep, separated by tabs.
   */
  synchronized void write(final File file) throws IOException {
    // Iteration follows access order, least recently used first, so read rebuilds the same order.
    // tempPath is not stored.
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        final CacheItem item = entry.getValue();
        writer.write(entry.getKey() + "\t" + item.filePath + "\t" + item.size + "\t" +
            item.status.name() + "\t" + item.keep + "\n");
      }
    }
  }

  /**
   * Adds the items that write stored in the file.
   */
  synchronized void read(final File file) throws IOException {
    try (BufferedReader reader =
        new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // The limit -1 keeps trailing empty fields, so an empty last field still gives five. A URI
        // or path that contains a tab gives more than five and fails.
        final String[] fields = line.split("\t", -1);
        if (fields.length != 5) {
          // Items read before a bad line stay in the map.
          throw new IOException("Malformed cache line: " + line);
        }
        final CacheItem item = new CacheItem(fields[1]);
        item.size = Integer.parseInt(fields[2]);
        item.status = CacheItem.Status.valueOf(fields[3]);
        item.keep = Boolean.parseBoolean(fields[4]);
        items.put(fields[0], item);
      }
    } catch (final IllegalArgumentException e) {
      // parseInt's NumberFormatException and valueOf's error both land here, so callers only ever
      // see IOException.
      throw new IOException(e);
    }
  }

  private CacheItem item(final String fromUri) {
    CacheItem item = items.get(fromUri);
    // The put goes through the access order, so creating an item here may evict another one.
    if (item == null) {
      item = new CacheItem(pathOf(fromUri));
      items.put(fromUri, item);
    }
    return item;
  }

  /**
   * One file per URI, named by the URI percent-encoded whole.
   */
  private String pathOf(final String fromUri) {
    return new File(getCacheDirectory(), Uri.encode(fromUri)).getAbsolutePath();
  }
}
