/*
 * Mutable record of one URI: AudioCacheMap reads and sets these public fields, and its write and
 * read keep every field except tempPath.
 */
package com.caldedex.tibbilqulub;

/**
 * What the cache records of one URI.
 */
public class CacheItem {

  public enum Status {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  public String filePath;
  public String tempPath = "";
  public int size;
  public Status status = Status.READY;
  /**
   * A kept item's file stays when the item is pushed out of its map.
   */
  public boolean keep;

  CacheItem(final String filePath) {
    this.filePath = filePath;
  }

  /**
   * Stands for a URI the cache does not hold: empty paths, no size, READY, not kept.
   */
  public static CacheItem empty() {
    // A new object on every call, so changing its fields affects no map.
    return new CacheItem("");
  }
}
