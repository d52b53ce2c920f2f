/*
 * Drives AudioplayerPlaylistManager, and the managers with longer names, through their LOAD,
 * EXPAND, SAVE and CANCEL intents. It checks three results of each run: the broadcasts sent, the
 * status read back with readStatus, and the playlist object handed on to AudioService. Every run
 * calls onHandleIntent on the test thread and then idles the main looper, so the local broadcasts
 * reach the receiver registered in listen before any assertion. The playlists live in static
 * fields shared across tests, so forget clears all four after each test.
 */
package com.caldedex.tibbilqulub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Actions are built as PREFIX + "action." + name and broadcasts as PREFIX + "broadcast." + name.
   */
  private static final String PREFIX = AudioplayerPlaylistManager.getPrefix();
  /**
   * All the managers read their extras under this one key prefix, including the ones with other
   * action prefixes.
   */
  private static final String EXTRA = "com.caldedex.tibbilqulub.PlaylistManager.extra.";

  private final Application context = RuntimeEnvironment.getApplication();
  /**
   * Collects broadcasts in arrival order, so last() returns the most recent one.
   */
  private final List<Intent> broadcasts = new ArrayList<>();

  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter();
    for (String prefix : new String[] {PREFIX, Audioplayer_1610174927_3ca16b3cfa_PlaylistManager.getPrefix()}) {
      for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
        filter.addAction(prefix + "broadcast." + name);
      }
    }
    // Intents that carry the default category would otherwise not match this filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  @After
  public void forget() {
    // Each manager keeps its playlist statically, so a playlist left over would leak into the next
    // test.
    AudioplayerPlaylistManager.setPlaylist(null);
    Audioplayer_1610174919_555acef841_PlaylistManager.setCurrentPlaylist(null);
    Audioplayer_1610174926_2af1036d8c_PlaylistManager.setCurrentPlaylist(null);
    Audioplayer_1610174927_3ca16b3cfa_PlaylistManager.setLoadedPlaylist(null);
  }

  /**
   * Builds a new instance on every call, so tests can compare a result against an untouched copy.
   * The second track's description is null and category is never set.
   */
  private static Playlist playlist() {
    Playlist playlist = new Playlist("p1", "Lectures");
    playlist.description = "description";
    playlist.copyright = "copyright";
    playlist.author = "author";
    playlist.imageUrl = "http://localhost/image.png";
    playlist.defaultGenre = "genre";
    playlist.options = "options";
    playlist.tracks.add(new AudioItem("http://localhost/1.mp3", "One", "first", "audio"));
    playlist.tracks.add(new AudioItem("http://localhost/2.mp3", "Two", null, "audio"));
    return playlist;
  }

  /**
   * Calls onHandleIntent directly on the test thread rather than through the worker, then idles
   * the main looper so the broadcasts are delivered before it returns.
   */
  private AudioplayerPlaylistManager run(Intent intent) {
    AudioplayerPlaylistManager manager = Robolectric.buildService(AudioplayerPlaylistManager.class, intent).create().get();
    manager.onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
    return manager;
  }

  private Intent action(String name) {
    return new Intent(PREFIX + "action." + name, null, context, AudioplayerPlaylistManager.class);
  }

  private Intent expandIntent() {
    return action("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
  }

  /**
   * Throws if no broadcast has arrived yet.
   */
  private Intent last() {
    return broadcasts.get(broadcasts.size() - 1);
  }

  private void save(Playlist playlist, String filename) throws Exception {
    new Playlist.PlaylistLoader(playlist).save(context, filename);
  }

  /**
   * Category is always expected to be null, since playlist() never sets one.
   */
  private static void assertSamePlaylist(Playlist expected, Playlist actual) {
    assertEquals(expected.id, actual.id);
    assertEquals(expected.title, actual.title);
    assertEquals(expected.description, actual.description);
    assertEquals(expected.copyright, actual.copyright);
    assertEquals(expected.author, actual.author);
    assertEquals(expected.imageUrl, actual.imageUrl);
    assertEquals(expected.defaultGenre, actual.defaultGenre);
    assertEquals(expected.options, actual.options);
    assertNull(actual.category);
    assertEquals(expected.tracks.size(), actual.tracks.size());
    for (int i = 0; i < expected.tracks.size(); i++) {
      AudioItem want = expected.tracks.get(i);
      AudioItem got = actual.tracks.get(i);
      assertEquals(want.location + want.title + want.description + want.type, got.location + got.title + got.description + got.type);
    }
  }

  @Test
  public void loadsSavedPlaylist() throws Exception {
    save(playlist(), "list.json");
    run(AudioplayerPlaylistManager.createLoadIntent(context, "list.json"));

    // A file saved moments ago reads back as FRESH.
    assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(context));
    assertSamePlaylist(playlist(), AudioplayerPlaylistManager.getPlaylist());
    // The loaded playlist is handed to AudioService as the same object, not a copy.
    assertSame(AudioplayerPlaylistManager.getPlaylist(), AudioService.playlist);
    assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
    assertEquals("list.json", last().getStringExtra(EXTRA + "FILENAME"));
    assertEquals("p1", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
  }

  @Test
  public void expandsAndSaves() throws Exception {
    Playlist source = playlist();
    // With its tracks cleared, the expanded playlist's tracks can only come from the resource
    // arrays, while the header fields must survive expansion.
    source.tracks.clear();
    AudioplayerPlaylistManager.setPlaylist(source);
    run(expandIntent().putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

    Playlist expanded = AudioplayerPlaylistManager.getPlaylist();
    assertSame(expanded, AudioService.playlist);
    String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
    assertEquals(titles.length, expanded.tracks.size());
    assertEquals(titles[1], expanded.tracks.get(1).title);
    assertEquals(context.getResources().getStringArray(R.array.playlist_files)[1], expanded.tracks.get(1).location);
    assertEquals(source.description + source.copyright + source.author + source.imageUrl,
        expanded.description + expanded.copyright + expanded.author + expanded.imageUrl);
    // The EXPANDED broadcast comes first and SAVED comes last, because saving follows expansion
    // within one intent.
    assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
    assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
    assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(context));
  }

  @Test
  public void savesAndLoadsBackEqual() throws Exception {
    AudioplayerPlaylistManager.setPlaylist(playlist());
    run(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));

    assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
    assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(context));
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.open(context, "saved.json");
    assertSamePlaylist(playlist(), loader.read(context));
  }

  @Test
  public void cancelStopsLoadAndExpansion() throws Exception {
    save(playlist(), "list.json");
    Intent load = AudioplayerPlaylistManager.createLoadIntent(context, "list.json");
    AudioplayerPlaylistManager manager = Robolectric.buildService(AudioplayerPlaylistManager.class, load).create().get();
    // CANCEL goes through onStartCommand, not onHandleIntent, and takes effect on the load handled
    // afterwards by the same instance.
    manager.onStartCommand(action("CANCEL"), 0, 1);
    manager.onHandleIntent(load);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(PlaylistStatus.CANCELLED_LOADING, AudioplayerPlaylistManager.readStatus(context));
    assertNull(AudioplayerPlaylistManager.getPlaylist());

    Playlist source = playlist();
    AudioplayerPlaylistManager.setPlaylist(source);
    broadcasts.clear();
    // The same instance still treats the later expand as cancelled, and it sends exactly one
    // broadcast carrying the CANCELLED_EXPANDING status.
    manager.onHandleIntent(expandIntent());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, broadcasts.size());
    assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, AudioplayerPlaylistManager.readStatus(context));
    // A cancelled expansion leaves the source playlist in place as the same object.
    assertSame(source, AudioplayerPlaylistManager.getPlaylist());
  }

  @Test
  public void loadChecksAgeAndFile() throws Exception {
    save(playlist(), "old.json");
    // Backdates the file by 2 × 86400000 ms, which is 48 hours.
    context.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
    // A bare LOAD action refuses the old file as STALE and loads nothing.
    run(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
    assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
    assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
    assertNull(AudioplayerPlaylistManager.getPlaylist());

    // The intent from createLoadIntent loads the same 48-hour-old file and reports FRESH, so the
    // two intents differ in how they treat age.
    run(AudioplayerPlaylistManager.createLoadIntent(context, "old.json"));
    assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(context));

    try (java.io.OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    run(AudioplayerPlaylistManager.createLoadIntent(context, "broken.json"));
    assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
    assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));

    run(AudioplayerPlaylistManager.createLoadIntent(context, "missing.json"));
    assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
    assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

    // An empty filename gives the general ERROR broadcast, not PLAYLIST_NOT_LOADED, though its
    // status is still ERROR_LOADING.
    run(AudioplayerPlaylistManager.createLoadIntent(context, ""));
    assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
    assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void failsWithoutPlaylistOrFilename() {
    // No playlist is set here, because forget cleared it after the previous test.
    run(action("EXPAND"));
    assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));

    run(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
    assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));

    AudioplayerPlaylistManager.setPlaylist(playlist());
    // With a playlist but no filename, SAVE fails with ERROR_SAVING, both broadcast and stored.
    run(action("SAVE"));
    assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
    assertEquals(PlaylistStatus.ERROR_SAVING, AudioplayerPlaylistManager.readStatus(context));
  }

  /** Runs one EXPAND through another of the managers, under its own action prefix. */
  private void expandWith(Class<? extends IntentService> type, String prefix) {
    // Only the action prefix and the target class change; the extras stay those of expandIntent.
    Intent intent = expandIntent().setAction(prefix + "action.EXPAND").setClass(context, type);
    // Runs the full create, handle and destroy cycle, unlike run(), which stops at onHandleIntent.
    Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
  }

  @Test
  public void otherManagersHandTheExpandedPlaylistOn() {
    Audioplayer_1610174919_555acef841_PlaylistManager.setCurrentPlaylist(playlist());
    // Each manager gives its prefix through a differently named getter, and each must hand its own
    // playlist object to AudioService.
    expandWith(Audioplayer_1610174919_555acef841_PlaylistManager.class, Audioplayer_1610174919_555acef841_PlaylistManager.getPackagePrefix());
    assertSame(Audioplayer_1610174919_555acef841_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

    Audioplayer_1610174926_2af1036d8c_PlaylistManager.setCurrentPlaylist(playlist());
    expandWith(Audioplayer_1610174926_2af1036d8c_PlaylistManager.class, Audioplayer_1610174926_2af1036d8c_PlaylistManager.getActionPrefix());
    assertSame(Audioplayer_1610174926_2af1036d8c_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

    Audioplayer_1610174927_3ca16b3cfa_PlaylistManager.setLoadedPlaylist(playlist());
    expandWith(Audioplayer_1610174927_3ca16b3cfa_PlaylistManager.class, Audioplayer_1610174927_3ca16b3cfa_PlaylistManager.getPrefix());
    assertSame(Audioplayer_1610174927_3ca16b3cfa_PlaylistManager.getLoadedPlaylist(), AudioService.playlist);
    // Only this manager's stored status is checked after expansion, and it reads EXPANDED.
    assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1610174927_3ca16b3cfa_PlaylistManager.readStatus(context));
  }

  @Test
  public void otherManagerLoadsUnderItsOwnPrefix() throws Exception {
    save(playlist(), "list.json");
    Intent load = Audioplayer_1610174927_3ca16b3cfa_PlaylistManager.createLoadIntent(context, "list.json");
    Audioplayer_1610174927_3ca16b3cfa_PlaylistManager manager =
        Robolectric.buildService(Audioplayer_1610174927_3ca16b3cfa_PlaylistManager.class, load).create().get();
    manager.onHandleIntent(load);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(Audioplayer_1610174927_3ca16b3cfa_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED", last().getAction());
    assertSamePlaylist(playlist(), Audioplayer_1610174927_3ca16b3cfa_PlaylistManager.getLoadedPlaylist());
    assertEquals(PlaylistStatus.FRESH, Audioplayer_1610174927_3ca16b3cfa_PlaylistManager.readStatus(context));
    // The status it stores is kept apart from AudioplayerPlaylistManager's, which reads UNKNOWN
    // because nothing was run through that one.
    assertEquals(PlaylistStatus.UNKNOWN, AudioplayerPlaylistManager.readStatus(context));
  }
}
