/*
 * Only paths[0] is used: execute needs at least one path, and any further paths are ignored. The
 * callback must not be null, and it gets false whenever File.delete fails, including for a missing
 * file.
 */
package com.caldedex.tibbilqulub;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one path in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface Callback {
    void onComplete(boolean result);
  }

  private final Callback callback;

  public FileDeleteTask(final Callback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(final String... paths) {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(final Boolean result) {
    callback.onComplete(result);
  }
}
