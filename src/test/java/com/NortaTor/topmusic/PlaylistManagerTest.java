/*
 * Runs Audio587267_PlaylistManager's load, save, expand and cancel jobs as Android would. It
 * starts the service with intents built from the action and extra name prefixes. It then checks
 * the broadcasts sent, the status stored and what the player screen shows. heard records each
 * broadcast as its action's last part plus, where sent, a status such as STALE or NOT_FOUND. The
 * playlist file lives in the app's private files and is written either as raw text or as a
 * Playlist's JSON with a chosen timestamp. That timestamp is how freshness is tested. The current
 * playlist is static, so setUp clears it.
 */
package com.NortaTor.topmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Audio587267_PlaylistManager's jobs, run as Android runs it, and the screen's answers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
   /**
    * Prefix of the manager's action and broadcast names; without its trailing dot it is also the
    * name of the preferences file holding STATUS.
    */
   private static final String PM = "com.NortaTor.topmusic.Audio587267.PlaylistManager.";
   private static final String EXTRA = "com.NortaTor.topmusic.PlaylistManager.extra.";
   private static final String FILE = "Audio587267_playlist.json";
   /**
    * One day in ms, used as the max age for loads.
    */
   private static final long DAY = 86400000L;
   private AndroidHost host;
   private List<String> heard;

   @Before
   public void setUp() {
      Audio587267_PlaylistManager.setCurrentPlaylist(null);
      host = new AndroidHost();
      heard = host.record(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED",
         PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.ERROR");
   }

   private Intent intent(String action, String filename) {
      // An explicit intent naming the manager class, so startService reaches it; a null filename
      // leaves the extra out to test the missing-name case.
      Intent intent = new Intent(PM + "action." + action, null, host.app, Audio587267_PlaylistManager.class);
      if (filename != null) {
         intent.putExtra(EXTRA + "FILENAME", filename);
      }
      return intent;
   }

   private void run(Intent intent) {
      host.app.startService(intent);
      host.settle();
   }

   private void load(String filename, long maxAge) {
      // A max age of 0 lifts the age limit, as loadTellsWhyAFileIsNotTaken shows.
      run(intent("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
   }

   /**
    * Builds a resource-backed playlist whose files are track_1.wav, track_2.wav and so on. Each
    * title is passed for both text arguments, with no track types.
    */
   private static Playlist playlist(String... titles) {
      Playlist.Builder builder = new Playlist.Builder(null);
      builder.prefix = "Audio587267/playlist_1026120_872899_587267";
      builder.origin = Playlist.Builder.Origin.RESOURCES;
      String[] files = new String[titles.length];
      for (int i = 0; i < titles.length; i++) {
         files[i] = "track_" + (i + 1) + ".wav";
      }
      builder.addTracks(files, titles, titles, null);
      return builder.build();
   }

   private void writeFile(String text) throws Exception {
      try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
         out.write(text.getBytes(StandardCharsets.UTF_8));
      }
   }

   private void writePlaylist(long timestamp, String... titles) throws Exception {
      // The JSON's timestamp is overwritten so a test can make the file look as old or as new as
      // it needs.
      writeFile(playlist(titles).toJson().put("timestamp", timestamp).toString());
   }

   private Intent expandIntent() {
      // Expand fills the template playlist from the four resource arrays. With
      // SAVE_AFTER_EXPANDING it also writes FILE, which is why PLAYLIST_SAVED follows
      // PLAYLIST_EXPANDED.
      return intent("EXPAND", FILE).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio587267_track_files)
         .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio587267_track_titles)
         .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio587267_track_descriptions)
         .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio587267_track_types)
         .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
   }

   private static List<String> rowTitles(Audio587267 screen) {
      ListView rows = screen.findViewById(R.id.recycler);
      List<String> titles = new java.util.ArrayList<>();
      for (int i = 0; i < rows.getAdapter().getCount(); i++) {
         // Titles come from the adapter's playlist rather than from row views, so rows not yet
         // laid out still count.
         titles.add(((PlaylistAdapter) rows.getAdapter()).playlist.getItem(i).title);
      }
      return titles;
   }

   @Test
   public void loadOfAFreshFileShowsItsTracksWithTheScreensModes() throws Exception {
      ActivityController<Audio587267> screen = host.launch(null);
      // The file is written with the builder's default modes, yet it is shown with the modes
      // stored in the screen's preferences.
      host.app.getSharedPreferences("com.NortaTor.topmusic.AudioActivity", Context.MODE_PRIVATE).edit()
         .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
      writePlaylist(System.currentTimeMillis() - 1000, "Saved One", "Saved Two");
      // Cleared so broadcasts from the launch itself don't count.
      heard.clear();

      load(FILE, DAY);

      assertEquals("PLAYLIST_LOADED", heard.get(0));
      assertEquals(List.of("Saved One", "Saved Two"), rowTitles(screen.get()));
      Playlist shown = Audio587267_PlaylistManager.getCurrentPlaylist();
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
      assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
   }

   @Test
   public void loadTellsWhyAFileIsNotTaken() throws Exception {
      long now = System.currentTimeMillis();
      // Traced in order: 2 days old against a 1-day limit is STALE, and a timestamp a day ahead is
      // STALE too. 30 days old loads with limit 0. Unparsable text is ERROR_LOADING, and an absent
      // file is NOT_FOUND. An empty name gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
      writePlaylist(now - 2 * DAY, "Old");
      load(FILE, DAY);
      writePlaylist(now + DAY, "Future");
      load(FILE, DAY);
      writePlaylist(now - 30 * DAY, "Old but no limit");
      load(FILE, 0);
      writeFile("not a playlist");
      load(FILE, DAY);
      load("missing.json", DAY);
      load("", DAY);

      assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED",
         "PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), heard);
      // Only the one successful load replaced the current playlist.
      assertEquals("Old but no limit", Audio587267_PlaylistManager.getCurrentPlaylist().getItem(0).title);
   }

   @Test
   public void saveWritesThePlaylistThatLoadReadsBack() throws Exception {
      Playlist saved = playlist("One", "Two", "Three");
      // An artist, both modes, the activity class and a shuffled order are set so the round trip
      // covers more than the builder's fields.
      saved.items.get(1).artist = "Artist";
      saved.activityClass = Audio587267.class.getName();
      saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
      saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      saved.shuffle();
      Audio587267_PlaylistManager.setCurrentPlaylist(saved);

      run(intent("SAVE", FILE));

      assertEquals(List.of("PLAYLIST_SAVED"), heard);
      assertEquals(PlaylistStatus.SAVED, Audio587267_PlaylistManager.readStatus(host.app));
      Playlist.PlaylistStore store = new Playlist.PlaylistStore();
      store.load(host.app, FILE);
      Playlist read = new Playlist(store, host.app);
      // Both the JSON text and item equality are compared, so a field lost either way shows up.
      assertEquals(saved.toJson().toString(), read.toJson().toString());
      assertEquals(saved.items, read.items);
   }

   @Test
   public void saveWithoutPlaylistOrFilenameFails() {
      // No current playlist, then no filename: each gives ERROR ERROR_SAVING.
      run(intent("SAVE", FILE));
      Audio587267_PlaylistManager.setCurrentPlaylist(playlist("One"));
      run(intent("SAVE", null));

      assertEquals(List.of("ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), heard);
   }

   @Test
   public void expandBuildsOnTheTemplateAndSaves() {
      Playlist template = playlist("Kept");
      // sortOrder and flag are set on the template to show that expansion keeps them, along with
      // its id and its own track first.
      template.sortOrder = 2;
      template.flag = 1;
      Audio587267_PlaylistManager.setCurrentPlaylist(template);

      run(expandIntent());

      assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
      Playlist expanded = Audio587267_PlaylistManager.getCurrentPlaylist();
      assertEquals(template.id, expanded.id);
      // One kept track plus four from the resource arrays gives 5; the last one is a live stream.
      assertEquals(5, expanded.size());
      assertEquals("Kept", expanded.getItem(0).title);
      assertEquals("First Track", expanded.getItem(1).title);
      assertTrue(expanded.getItem(4).type.isLiveStream());
      assertEquals(2, expanded.sortOrder);
      assertEquals(1, expanded.flag);
   }

   @Test
   public void expandWithoutTemplateFails() {
      // With no current playlist there is no template, so expansion fails and the stored status is
      // ERROR_EXPANDING.
      run(expandIntent());

      assertEquals(List.of("ERROR ERROR_EXPANDING"), heard);
      assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio587267_PlaylistManager.readStatus(host.app));
   }

   @Test
   public void refreshShowsProgressUntilTheNewPlaylistIsShown() {
      ActivityController<Audio587267> screen = host.launch(null);
      Menu menu = shadowOf(screen.get()).getOptionsMenu();
      Audio587267_PlaylistManager.setCurrentPlaylist(null);
      heard.clear();

      // Refresh swaps the item's action view for a ProgressBar at once, before settling; after the
      // expansion and save the view is cleared again.
      screen.get().onOptionsItemSelected(menu.findItem(R.id.refresh));
      assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
      host.settle();

      assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
      assertNull(menu.findItem(R.id.refresh).getActionView());
      // The four rows come from the resource arrays, because the current playlist was cleared
      // before refresh.
      assertEquals(4, rowTitles(screen.get()).size());
   }

   @Test
   public void cancelStopsALoadOrAnExpansionAndKeepsThePlaylist() throws Exception {
      Playlist kept = playlist("Kept");
      writePlaylist(System.currentTimeMillis(), "Saved");
      for (Intent work : new Intent[] { intent("LOAD", FILE), expandIntent() }) {
         Audio587267_PlaylistManager.setCurrentPlaylist(kept);
         Audio587267_PlaylistManager manager = host.service(Audio587267_PlaylistManager.class);
         // The manager's worker looper is taken by reflection and blocked by a task waiting on the
         // latch. This way the job queued for the work intent cannot start before CANCEL is
         // delivered.
         Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
         CountDownLatch release = new CountDownLatch(1);
         new Handler(worker).post(() -> {
            try {
               release.await();
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
            }
         });
         host.deliver(work);
         host.deliver(intent("CANCEL", null));
         // Releasing the latch and idling the worker lets the queued job run. It ends with a
         // CANCELLED status and leaves the kept playlist current.
         release.countDown();
         shadowOf(worker).idle();
         host.settle();
         assertEquals(kept, Audio587267_PlaylistManager.getCurrentPlaylist());
      }

      assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
   }

   @Test
   public void comingBackExpandsAfterAnExpansionAndReloadsAfterASave() {
      ActivityController<Audio587267> screen = host.launch(null);
      screen.pause().stop();
      host.settle();
      heard.clear();

      // After a plain stop, coming back loads the saved file; with STATUS set to EXPANDED in the
      // manager's preferences, coming back expands instead.
      screen.restart().start().resume();
      host.settle();
      assertEquals("PLAYLIST_LOADED", heard.get(0));

      screen.pause().stop();
      host.settle();
      host.app.getSharedPreferences(PM.substring(0, PM.length() - 1), Context.MODE_PRIVATE).edit()
         .putString("STATUS", "EXPANDED").commit();
      heard.clear();
      screen.restart().start().resume();
      host.settle();
      assertEquals("PLAYLIST_EXPANDED", heard.get(0));
   }

   @Test
   public void recreatingWhileTheManagerWorksStartsNoLoadAndKeepsTheProgress() {
      ActivityController<Audio587267> screen = host.launch(null);
      // STATUS EXPANDING marks the manager as at work, so recreating the screen must not start it
      // again and must still show refresh's ProgressBar.
      host.app.getSharedPreferences(PM.substring(0, PM.length() - 1), Context.MODE_PRIVATE).edit()
         .putString("STATUS", "EXPANDING").commit();

      screen.recreate();

      // Each recorded service start is taken in turn; none may name a class ending in
      // PlaylistManager.
      for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
         assertTrue(started.toString(), !started.getComponent().getClassName().endsWith("PlaylistManager"));
      }
      Menu menu = shadowOf(screen.get()).getOptionsMenu();
      assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
   }
}
