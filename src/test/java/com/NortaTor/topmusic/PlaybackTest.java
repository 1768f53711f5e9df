/*
 * Drives the player screen Audio587267 and AudioService together under Robolectric and checks both
 * sides. Each test launches the screen through an AndroidHost, then acts through views, the
 * options menu or hand-made context menu items. It then checks both the service's state and what
 * the screen shows. setUp makes every media source report a 5000 ms duration and clears the shared
 * current playlist. It also records the state, error and position broadcasts into heard in arrival
 * order. The acting helpers (click, tapRow, idleFor) each end with host.settle(), so assertions
 * run only after that step.
 */
package com.NortaTor.topmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Playback: AudioService and the screen's controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
   /**
    * Duration in ms that every fake media source reports: it formats as "0:05" in time_total, and
    * idling this long lets a playing track reach its end.
    */
   private static final int DURATION = 5000;
   private AndroidHost host;
   /**
    * Broadcasts captured by host.record for the three actions, in arrival order; tests expect
    * entries such as "STATE_CHANGED Playing" or a bare "POSITION_CHANGED".
    */
   private List<String> heard;
   private ActivityController<Audio587267> controller;
   private Audio587267 screen;
   private AudioService service;

   @Before
   public void setUp() {
      // Every data source given to Robolectric's MediaPlayer prepares with this duration; a test
      // that needs a failing source replaces the provider before it launches the screen.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
      // The current playlist is static state in Audio587267_PlaylistManager, so it is cleared here
      // to keep one test's playlist from leaking into the next.
      Audio587267_PlaylistManager.setCurrentPlaylist(null);
      host = new AndroidHost();
      heard = host.record("com.NortaTor.topmusic.broadcast.STATE_CHANGED", "com.NortaTor.topmusic.broadcast.ERROR",
         "com.NortaTor.topmusic.broadcast.POSITION_CHANGED");
      // Kept so tests can read playback state directly; the assertions assume the screen acts on
      // this same instance.
      service = host.service(AudioService.class);
   }

   /**
    * A null intent launches the screen plainly; autoPlayTrackPlaysOnceBound passes an
    * AutoPlayTrack extra instead.
    */
   private void launch(Intent intent) {
      controller = host.launch(intent);
      screen = controller.get();
   }

   private String text(int id) {
      return ((TextView) screen.findViewById(id)).getText().toString();
   }

   private int visibility(int id) {
      return screen.findViewById(id).getVisibility();
   }

   private void click(int id) {
      screen.findViewById(id).performClick();
      host.settle();
   }

   /**
    * getChildAt counts attached child views, so position is a visible row; it matches the playlist
    * index only while the list is scrolled to its top.
    */
   private void tapRow(int position) {
      ((ListView) screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
      host.settle();
   }

   /**
    * Moves the main looper's clock forward so delayed main-thread work runs; the tests rely on
    * this to advance the shown time, blink the paused time and end tracks.
    */
   private void idleFor(long millis) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
      host.settle();
   }

   /**
    * Returns the resource id the button's drawable was created from, read through Robolectric's
    * shadow, so icon changes can be compared by id.
    */
   private static int iconOf(ImageButton button) {
      Drawable drawable = button.getDrawable();
      return shadowOf(drawable).getCreatedFromResId();
   }

   @Test
   public void tappingARowPlaysItsTrack() {
      launch(null);
      tapRow(1);

      // Tapping a row gives exactly two broadcasts, preparing then playing, and nothing else.
      assertEquals(List.of("STATE_CHANGED Preparing", "STATE_CHANGED Playing"), heard);
      assertEquals("Second Track", text(R.id.track_title));
      assertEquals(View.GONE, visibility(R.id.play));
      assertEquals(View.VISIBLE, visibility(R.id.pause));
      // The seek bar's range is the track's duration in ms, so progress and position share one
      // scale.
      assertEquals(DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
      assertEquals("0:05", text(R.id.time_total));
      // At 2500 ms the label shows 0:02: seconds are truncated, not rounded.
      idleFor(2500);
      assertEquals("0:02", text(R.id.time_current));
   }

   @Test
   public void playPauseAndStop() {
      launch(null);
      // With no track chosen yet, play starts the playlist's first track.
      click(R.id.play);
      assertTrue(service.isPlaying());
      assertEquals("First Track", text(R.id.track_title));

      click(R.id.pause);
      assertTrue(service.isPaused());
      assertEquals(View.VISIBLE, visibility(R.id.play));
      // While paused the current time blinks: hidden after 500 ms, shown again after another 500
      // ms.
      idleFor(500);
      assertEquals(View.INVISIBLE, visibility(R.id.time_current));
      idleFor(500);
      assertEquals(View.VISIBLE, visibility(R.id.time_current));

      // Stop sits in the options menu; it resets the seek bar and the time label and empties the
      // title.
      shadowOf(screen).clickMenuItem(R.id.stop);
      host.settle();
      assertTrue(service.isStopped());
      assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
      assertEquals("0:00", text(R.id.time_current));
      assertEquals("", text(R.id.track_title));
   }

   @Test
   public void previousAndNextMoveTheServiceOrOnlyTheList() {
      launch(null);
      tapRow(1);
      // Next from index 1 moves the service to index 2; two prev steps then bring it back to 0.
      click(R.id.next);
      assertEquals(2, service.getPlaylist().getCurrentIndex());
      assertEquals("Web Track", text(R.id.track_title));
      click(R.id.prev);
      click(R.id.prev);
      assertEquals("First Track", service.getCurrentItem().title);

      // A second playlist built on the screen and handed to the service makes the service's
      // playlist differ from the one the screen shows.
      Playlist.Builder builder = new Playlist.Builder(screen);
      builder.prefix = "other";
      builder.addTracks(new String[] { "a.wav", "b.wav" }, null, null, null);
      Playlist other = builder.build();
      service.setPlaylist(other);
      Playlist shown = Audio587267_PlaylistManager.getCurrentPlaylist();
      int before = shown.getCurrentIndex();
      // With the playlists apart, next moves only the shown list's cursor, and the service's
      // playlist stays at -1 with no current item.
      click(R.id.next);
      assertEquals(before + 1, shown.getCurrentIndex());
      assertEquals(-1, other.getCurrentIndex());
   }

   @Test
   public void draggingTheSeekBarSeeks() {
      launch(null);
      tapRow(0);
      SeekBar seekBar = screen.findViewById(R.id.seekbar);
      // The listener is called as a user drag (fromUser true) to 3000 ms: the service seeks,
      // POSITION_CHANGED is broadcast and the label reads 0:03.
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
      host.settle();

      assertTrue(heard.contains("POSITION_CHANGED"));
      assertEquals(3000, service.getCurrentPosition());
      assertEquals("0:03", text(R.id.time_current));
   }

   @Test
   public void aTrackThatEndsGoesOnAsTheRepeatModeSays() {
      launch(null);
      Playlist playlist = Audio587267_PlaylistManager.getCurrentPlaylist();
      // Row 2 ends after DURATION and, with repeat off, the next row, Live Radio, follows; when
      // that last track ends playback stops.
      tapRow(2);
      idleFor(DURATION);
      assertEquals("Live Radio", service.getCurrentItem().title);
      idleFor(DURATION);
      assertTrue(service.isStopped());

      // The modes are changed on the shown playlist object, and the service's end-of-track step
      // follows the change; with ALL_TRACKS the last row wraps to First Track.
      playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      tapRow(3);
      idleFor(DURATION);
      assertEquals("First Track", service.getCurrentItem().title);

      // ONE_TRACK replays First Track when it ends instead of moving on, and playback continues.
      playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
      idleFor(DURATION);
      assertEquals("First Track", service.getCurrentItem().title);
      assertTrue(service.isPlaying());

      playlist.repeatMode = Playlist.RepeatMode.OFF;
      playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      // A fixed shuffle order makes the outcome known: from index 0 the next entry in 0, 3, 1, 2
      // is 3, which is Live Radio.
      playlist.shuffleOrder = List.of(0, 3, 1, 2);
      idleFor(DURATION);
      assertEquals("Live Radio", service.getCurrentItem().title);
   }

   @Test
   public void shuffleAndRepeatModesChangeAndLast() {
      launch(null);
      ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
      ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
      // Turning shuffle on from its indicator builds a shuffle order covering all four tracks.
      click(R.id.indicator_shuffle);
      assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals(4, service.getPlaylist().shuffleOrder.size());

      // Starting from OFF, each tap steps the repeat mode ONE_TRACK, ALL_TRACKS, then OFF again,
      // with one toast per step.
      for (String toast : new String[] { "Repeating the current song", "Repeating all songs", "Repeat is off" }) {
         click(R.id.indicator_repeat);
         assertEquals(toast, ShadowToast.getTextOfLatestToast());
      }
      assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
      assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(repeat));
      // The off tint is kept to show that an on mode changes the tint, and that shuffle on uses
      // the same tint as repeat on.
      android.graphics.ColorFilter offFilter = repeat.getColorFilter();
      click(R.id.indicator_repeat);
      assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(repeat));
      assertFalse(repeat.getColorFilter().equals(offFilter));
      assertEquals(repeat.getColorFilter(), shuffle.getColorFilter());

      // onPrepareOptionsMenu is called directly so the radio items' checked state reflects the
      // modes just set from the indicators.
      Menu menu = shadowOf(screen).getOptionsMenu();
      screen.onPrepareOptionsMenu(menu);
      assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
      assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
      shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
      shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
      assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

      // After the screen is destroyed and relaunched, the ALL_TRACKS mode chosen from the menu is
      // read back; its icon is the plain repeat one, the same as for OFF.
      controller.pause().stop().destroy();
      launch(null);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio587267_PlaylistManager.getCurrentPlaylist().repeatMode);
      assertEquals(R.drawable.ic_repeat_black_24dp, iconOf((ImageButton) screen.findViewById(R.id.indicator_repeat)));
   }

   @Test
   public void aSourceThatCannotPlayShowsTheError() {
      // A null MediaInfo makes preparing fail; the screen shows the failure in place of the title
      // and the service ends stopped.
      ShadowMediaPlayer.setMediaInfoProvider(source -> null);
      launch(null);
      tapRow(2);

      assertTrue(heard.contains("ERROR"));
      assertEquals("Unable to play Web Track", text(R.id.track_title));
      assertTrue(service.isStopped());
   }

   @Test
   public void autoPlayTrackPlaysOnceBound() {
      // AutoPlayTrack names a row index; that track plays once the screen is connected, with no
      // tap.
      launch(new Intent(host.app, Audio587267.class).putExtra("AutoPlayTrack", 1));

      assertTrue(service.isPlaying());
      assertEquals("Second Track", service.getCurrentItem().title);
      assertEquals("Second Track", text(R.id.track_title));
   }

   @Test
   public void comingBackShowsWhatTheServiceStillPlays() {
      launch(null);
      tapRow(0);
      // The screen leaves the foreground while the service keeps playing for 2 s; on return the
      // screen shows the service's track, total and position, and the pause button.
      controller.pause().stop();
      host.settle();
      idleFor(2000);
      assertTrue(service.isPlaying());

      controller.restart().start().resume();
      host.settle();
      assertEquals("First Track", text(R.id.track_title));
      assertEquals("0:05", text(R.id.time_total));
      assertEquals("0:02", text(R.id.time_current));
      assertEquals(View.VISIBLE, visibility(R.id.pause));
   }

   @Test
   public void theTrackMenuActsOnTheService() {
      launch(null);
      // Items are made by hand so the screen's handler can be called directly. As these tests use
      // them, the group id picks the action and the item id the row: 14 start, 18 reset, 16 pause,
      // 15 start current, 17 stop.
      Menu menu = new MenuBuilder(screen);
      screen.onContextItemSelected(menu.add(14, 1, 0, "Start"));
      host.settle();
      assertEquals("Second Track", service.getCurrentItem().title);
      assertTrue(service.isPlaying());

      idleFor(2000);
      // Reset rewinds a track that had played 2000 ms, checked as under 1000 ms.
      screen.onContextItemSelected(menu.add(18, 1, 0, "Reset"));
      host.settle();
      assertTrue(service.getCurrentPosition() < 1000);

      // Pausing a row other than the playing one leaves playback running.
      screen.onContextItemSelected(menu.add(16, 0, 0, "Pause another track"));
      host.settle();
      assertTrue(service.isPlaying());
      screen.onContextItemSelected(menu.add(16, 1, 0, "Pause"));
      host.settle();
      assertTrue(service.isPaused());

      screen.onContextItemSelected(menu.add(15, 1, 0, "Start current"));
      host.settle();
      assertTrue(service.isPlaying());
      screen.onContextItemSelected(menu.add(17, 1, 0, "Stop"));
      host.settle();
      assertTrue(service.isStopped());
   }
}
