/*
 * Tests the audio player activity under Robolectric. The first start expands the playlist from
 * resources and saves it, and the next start loads it from the file. Tapping a track served by a
 * local HTTP server shows its tag dialog, or a toast when the fetch fails. A file without tags
 * leaves empty fields, and the grid's column count follows the screen size.
 */
package com.caldedex.tibbilqulub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
  private HttpServer server;

  @After
  public void stop() {
    // The playlist manager holds the playlist statically, so it is cleared after each test.
    AudioplayerPlaylistManager.setPlaylist(null);
    if (server != null) {
      server.stop(0);
    }
  }

  private static AudioplayerActivity start() throws Exception {
    // setup takes the activity through to resume. The services it started then run, which loads or
    // expands the playlist.
    AudioplayerActivity player = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
    PlayerStart.runStartedServices();
    return player;
  }

  private static String[] shown(AudioplayerActivity player) {
    RecyclerView list = player.findViewById(R.id.track_list);
    String[] titles = new String[list.getChildCount()];
    for (int i = 0; i < titles.length; i++) {
      titles[i] = ((TextView) list.getChildAt(i)).getText().toString();
    }
    return titles;
  }

  @Test
  public void firstStartExpandsAndSavesNextStartLoads() throws Exception {
    // The expected titles come straight from the playlist_titles resource array, in order.
    String[] titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_titles);
    AudioplayerActivity first = start();
    assertEquals(String.join(",", titles), String.join(",", shown(first)));
    // The loading view is hidden once the playlist is shown.
    assertEquals(View.GONE, first.findViewById(R.id.loading).getVisibility());
    assertTrue(first.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());

    // Clearing the in-memory playlist forces the next start to read the saved file, which reports
    // FRESH.
    AudioplayerPlaylistManager.setPlaylist(null);
    AudioplayerActivity next = start();
    assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(next));
    assertEquals(String.join(",", titles), String.join(",", shown(next)));
  }

  /** Saves a one-track playlist whose track the local server serves, starts the player and taps it. */
  private AudioplayerActivity tapServedTrack(int status) throws Exception {
    // Port 0 lets the system pick a free port on the loopback address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Every request gets the given status and the same four-byte body.
      exchange.sendResponseHeaders(status, 4);
      exchange.getResponseBody().write("ID3x".getBytes());
      exchange.close();
    });
    server.start();
    String location = "http://127.0.0.1:" + server.getAddress().getPort() + "/talk.mp3";
    Playlist playlist = new Playlist("p", "Talks");
    playlist.tracks.add(new AudioItem(location, "Talk", "A talk", "audio"));
    // Saved before start, so the player loads this one-track playlist instead of expanding the
    // resource one.
    new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(),
        AudioplayerActivity.PLAYLIST_FILENAME);
    AudioplayerActivity player = start();
    // The cached file is expected in the activity's cache directory under the URL-encoded
    // location. The shadow retriever returns artist and year tags for that path.
    String path = new File(player.getCacheDir(), URLEncoder.encode(location, "UTF-8")).getPath();
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Speaker");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    ((RecyclerView) player.findViewById(R.id.track_list)).getChildAt(0).performClick();
    // The tap locks the orientation and shows the loading view.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, player.getRequestedOrientation());
    assertEquals(View.VISIBLE, player.findViewById(R.id.loading).getVisibility());
    // Polls up to 200 times, 10 ms apart, for about two seconds. Each pass idles the main looper
    // so that posted runnables run. It stops early once the info is loaded or a toast appears.
    for (int i = 0; i < 200 && !player.trackInfoLoaded && ShadowToast.getLatestToast() == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return player;
  }

  @Test
  public void tappedTrackShowsItsInfo() throws Exception {
    AudioplayerActivity player = tapServedTrack(200);

    assertTrue(player.trackInfoLoaded);
    AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    String message = shadowOf(info).getMessage().toString();
    assertTrue(message, message.contains("Speaker") && message.contains("2020") && message.contains("A talk")
        && message.contains("/talk.mp3"));
    assertEquals("Talk", shadowOf(info).getTitle().toString());
    assertEquals("Speaker", AudioService.trackArtist);
    // Once the info is shown, the orientation is unspecified again and the loading view is hidden.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, player.getRequestedOrientation());
    assertEquals(View.GONE, player.findViewById(R.id.loading).getVisibility());
  }

  @Test
  public void failedFetchShowsToast() throws Exception {
    AudioplayerActivity player = tapServedTrack(404);

    // A 404 leaves the info unloaded and ends in the error toast.
    assertFalse(player.trackInfoLoaded);
    assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void trackWithoutTagsShowsEmptyFields() throws Exception {
    AudioplayerActivity player = start();
    // Reset so the retriever has no tags for any path.
    ShadowMediaMetadataRetriever.reset();
    File untagged = new File(player.getCacheDir(), "untagged.mp3");
    untagged.createNewFile();
    player.downloadFilename = untagged.getPath();
    // Calls the download handler directly with DONE, skipping any fetch. The filename set just
    // before is the file it reads.
    player.handleDownloadResult(new AudioItem("", "Plain", "No tags", "audio"), FetchResult.DONE);
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(player.trackInfoLoaded);
    // Concatenation would show "null" for a null field, so an empty result proves each tag is an
    // empty string.
    assertEquals("", player.trackArtist + player.trackAlbum + player.trackGenre + player.trackYear);
    assertEquals("Plain", player.trackTitle);
  }

  @Test
  public void phoneKeepsStartingSpanCount() throws Exception {
    // The default phone configuration keeps two columns.
    assertEquals(2, spanCount(start()));
  }

  @Test
  @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
  public void tabletRaisesSpanCount() throws Exception {
    AudioplayerActivity player = start();
    assertEquals(3, spanCount(player));
    RecyclerView list = player.findViewById(R.id.track_list);
    ViewGroup parent = (ViewGroup) list.getParent();
    parent.removeView(list); // attached again, the list keeps its columns
    parent.addView(list);
    assertEquals(3, spanCount(player));
  }

  private static int spanCount(AudioplayerActivity player) {
    RecyclerView list = player.findViewById(R.id.track_list);
    return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
  }
}
