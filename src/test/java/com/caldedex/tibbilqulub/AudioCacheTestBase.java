/*
 * Sets up each AudioCache test. It marks external storage as mounted, runs AsyncTask work inline,
 * records every AudioCache broadcast in heard, and starts a service reached through its binder.
 * Teardown destroys the service, stops listening and clears the static cache maps named index, a
 * and b, so no test sees another's state.
 */
package com.caldedex.tibbilqulub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts AudioCacheService and plays the system around it: runs the services it starts. */
abstract class AudioCacheTestBase {
  /**
   * Prefixes for extra names, command actions and broadcast actions. A test appends the bare name,
   * as in A + "SAVE_CACHE".
   */
  static final String X = "com.caldedex.tibbilqulub.extra.";
  static final String A = "com.caldedex.tibbilqulub.AudioCache.action.";
  static final String B = "com.caldedex.tibbilqulub.AudioCache.broadcast.";
  final Application context = RuntimeEnvironment.getApplication();
  /**
   * Every broadcast received, in arrival order; heard(name) picks the last one with a given
   * action.
   */
  final List<Intent> heard = new ArrayList<>();
  final BroadcastReceiver listener = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent intent) {
      heard.add(intent);
    }
  };
  ServiceController<AudioCacheService> controller;
  AudioCache cache;

  @Before
  public void startService() {
    // The cache directory lies under external storage, so it must count as mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // AsyncTask work runs on the calling thread instead of a pool.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    IntentFilter filter = new IntentFilter();
    for (String name : "SAVED LOADED ERROR DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED STATUS_CHANGE".split(" ")) {
      filter.addAction(B + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(listener, filter);
    start();
  }

  @After
  public void stopService() {
    controller.destroy();
    LocalBroadcastManager.getInstance(context).unregisterReceiver(listener);
    for (String name : new String[] {"index", "a", "b"}) {
      // Cache maps are held statically by name and outlive a service instance, so they are cleared
      // before the next test.
      AudioCacheService.putCacheMap(name, null);
    }
  }

  /** A new service instance, reached through its binder. */
  void start() {
    controller = Robolectric.buildService(AudioCacheService.class).create();
    // The binder is a LocalBinder whose service is the AudioCache that the tests call directly.
    cache = (AudioCache) ((LocalBinder<?>) controller.get().onBind(new Intent())).getService();
  }

  void send(Intent command) {
    // Delivers a command straight to the service instance with flags 0 and start id 1.
    controller.get().onStartCommand(command, 0, 1);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  Intent nextService() {
    // Takes the next service that the code under test asked to start, or null when none was asked.
    return shadowOf(context).getNextStartedService();
  }

  void runServices() throws Exception {
    // Runs the services the cache asked to start; saves, loads and merges happen only here.
    PlayerStart.runStartedServices();
  }

  /** The last AudioCache broadcast of that name, or null. */
  Intent heard(String name) {
    Intent last = null;
    for (Intent intent : heard) {
      if (intent.getAction().equals(B + name)) {
        last = intent;
      }
    }
    return last;
  }
}
