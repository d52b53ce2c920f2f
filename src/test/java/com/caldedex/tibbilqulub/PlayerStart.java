/*
 * Starts AudioplayerActivity through its full setup, as a device would, then runs each
 * IntentService the app queued until none is left. It then prints the activity title and the text
 * of each row currently laid out in the track list. Printing the list only shows tracks that
 * loading services have delivered, which is why runStartedServices must run before the rows are
 * read.
 */
package com.caldedex.tibbilqulub;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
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
    // Runs the queued services before the list is read, because the track rows depend on what they
    // load.
    runStartedServices();
    RecyclerView tracks = player.findViewById(R.id.track_list);
    System.out.println(player.getTitle());
    // Only rows laid out as children are printed, and each child is assumed to be a TextView.
    for (int i = 0; i < tracks.getChildCount(); i++) {
      System.out.println("  " + ((TextView) tracks.getChildAt(i)).getText());
    }
  }

  /** Plays the system: runs each service intent that the app started, in order. */
  static void runStartedServices() throws Exception {
    // Idling first runs pending main-thread work, which may itself start services.
    shadowOf(Looper.getMainLooper()).idle();
    // getNextStartedService takes each intent off the queue, so the loop ends once nothing new has
    // been started.
    for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
      Class<? extends IntentService> type =
          Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
      // Creates, handles and destroys the service synchronously on this thread. The idle
      // afterwards delivers its results, and any services those results start are caught by the
      // next loop pass.
      Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
