package com.caldedex.tibbilqulub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, the Android host here: launches the player as a device
 * would, lets the services it starts run, and prints what its screen lists. Run it with
 * `mvn -B -q test -Dtest=PlayerStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

  @Test
  public void start() throws Exception {
    AudioplayerActivity player = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
    runStartedServices();
    RecyclerView tracks = player.findViewById(R.id.track_list);
    System.out.println(player.getTitle());
    for (int i = 0; i < tracks.getChildCount(); i++) {
      System.out.println("  " + ((TextView) tracks.getChildAt(i)).getText());
    }
  }

  /** Plays the system: runs each service intent that the app started, in order. */
  static void runStartedServices() throws Exception {
    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    Intent intent;
    shadowOf(Looper.getMainLooper()).idle();
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
      handle.invoke(service, intent);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
