/*
 * Treats external storage as ready only when it is mounted; read-only or absent storage counts as
 * not ready.
 */
package com.caldedex.tibbilqulub;

import android.os.Environment;

final class StorageUtils {

  /**
   * True when external storage, which holds the cached audio files, is mounted.
   */
  static boolean isStorageReady() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
