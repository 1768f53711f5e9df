/*
 * Checks Playlist's cursor rules and TimeFormatter on a three-track playlist built directly, with
 * no screen or service. advance returns whether there is a track to play. Its reason decides
 * whether ONE_TRACK holds the cursor in place.
 */
package com.NortaTor.topmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules playback rests on: the cursor at the list's ends, the shuffle order, times. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
   private static Playlist playlist(Playlist.RepeatMode mode) {
      Playlist.Builder builder = new Playlist.Builder(null);
      builder.prefix = "rules";
      builder.repeatMode = mode;
      builder.addTracks(new String[] { "a.wav", "b.wav", "c.wav" }, null, null, null);
      return builder.build();
   }

   @Test
   public void advanceAtTheEndFollowsTheRepeatMode() {
      Playlist off = playlist(Playlist.RepeatMode.OFF);
      // At the last index with repeat off, a track end returns false and the cursor stays at 2.
      off.setCurrentIndex(2);
      assertFalse(off.advance(Playlist.AdvanceReason.TRACK_ENDED));
      assertEquals(2, off.getCurrentIndex());

      Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
      all.setCurrentIndex(2);
      assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
      assertEquals(0, all.getCurrentIndex());
      // With ALL_TRACKS the cursor wraps both ways: 2 goes to 0 on advance, and 0 goes back to 2
      // on previous.
      assertTrue(all.previous());
      assertEquals(2, all.getCurrentIndex());

      Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
      one.setCurrentIndex(1);
      // ONE_TRACK repeats only on TRACK_ENDED; a MANUAL advance still moves 1 to 2.
      assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
      assertEquals(1, one.getCurrentIndex());
      assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
      assertEquals(2, one.getCurrentIndex());

      off.setCurrentIndex(0);
      // previous at 0 with repeat off stays at 0 yet returns true; from -1, no current item, a
      // manual advance starts at 0.
      assertTrue(off.previous());
      assertEquals(0, off.getCurrentIndex());
      off.setCurrentIndex(-1);
      assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
      assertEquals(0, off.getCurrentIndex());
   }

   @Test
   public void shuffleKeepsTheCurrentTrackFirstAndPlaysEachOnce() {
      Playlist playlist = playlist(Playlist.RepeatMode.OFF);
      playlist.setCurrentIndex(1);
      playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      playlist.shuffle();
      // The current index 1 must lead the order. Advancing until false then visits exactly the
      // shuffle order, so each track plays once.
      assertEquals(1, (int) playlist.shuffleOrder.get(0));

      List<Integer> played = new ArrayList<>(List.of(1));
      while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
         played.add(playlist.getCurrentIndex());
      }
      assertEquals(playlist.shuffleOrder, played);
   }

   @Test
   public void timesShowMinutesAndSecondsThenHours() {
      // Negative times show as 0:00, and 65999 ms truncates to 65 s, shown as 1:05. From an hour
      // up the form is h:mm:ss, so 3601000 ms is 1:00:01.
      assertEquals("0:00", TimeFormatter.format(0));
      assertEquals("0:00", TimeFormatter.format(-1));
      assertEquals("1:05", TimeFormatter.format(65999));
      assertEquals("1:00:01", TimeFormatter.format(3601000));
   }
}
