/*
 * Contract for the URI-keyed cache index: reads of an item and its paths, setters for its size,
 * status and keep flag, selecting and merging cache files by name, and download, cancel and delete
 * calls.
 */
package com.caldedex.tibbilqulub;

import android.app.PendingIntent;

/**
 * The index of downloaded audio files, as AudioCacheService hands it out through its binder.
 */
public interface AudioCache {

  /**
   * Told of every change of an item's status.
   */
  interface StatusListener {
    /**
     * AudioCacheMap.setItemStatus calls this while holding the map's lock, for each URI it adds
     * and for each real change of status.
     */
    void onStatusChanged(String fromUri, CacheItem.Status status);
  }

  CacheItem getCacheItem(String fromUri);

  boolean isLoaded(String fromUri);

  boolean containsItem(String fromUri);

  String getFilePath(String fromUri);

  String getTempPath(String fromUri);

  String getCacheDirectory();

  void setItemSize(String fromUri, int size);

  void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status);

  void setItemStatus(String fromUri, CacheItem.Status status);

  void setItemKeep(String fromUri, boolean keep);

  void selectFile(String fileName);

  void mergeCache(String fileName);

  boolean downloadFile(String downloadUri);

  boolean downloadWithOptions(String downloadUri, boolean overwrite, boolean autoplay,
      PendingIntent autoplayIntent);

  void cancelDownload(String downloadUri);

  boolean deleteCachedFile(String downloadUri);
}
