/*
 * Launches the player activity twice through AndroidHost and checks the playlist broadcasts each
 * start sends. The first start finds no playlist and expands one, and the second only loads it.
 * Both starts must show the same idle screen, and after the current index moves, the list must
 * highlight the current row alone.
 */
package com.NortaTor.topmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The start: the player screen opens with its tracks. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
   private static final String BROADCAST = "com.NortaTor.topmusic.Audio587267.PlaylistManager.broadcast.";

   @Test
   public void firstStartExpandsAndSavesTheSecondLoads() {
      // The current playlist is static, so it is cleared first; otherwise a playlist left by
      // another test would be reused instead of loaded.
      Audio587267_PlaylistManager.setCurrentPlaylist(null);
      AndroidHost host = new AndroidHost();
      // Each recorded entry drops this prefix, so the first launch is expected to give
      // "PLAYLIST_NOT_LOADED NOT_FOUND" and then "PLAYLIST_EXPANDED".
      List<String> heard = host.record(BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED",
         BROADCAST + "PLAYLIST_LOADED");

      ActivityController<Audio587267> first = host.launch(null);
      assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED"), heard);
      assertScreen(first.get());
      // The first activity is torn down and the main looper settled before the second launch,
      // which expects only PLAYLIST_LOADED and so must find what the first start left behind.
      first.pause().stop().destroy();
      host.settle();

      // Cleared so that the next comparison sees only the second launch's broadcasts.
      heard.clear();
      ActivityController<Audio587267> second = host.launch(null);
      assertEquals(List.of("PLAYLIST_LOADED"), heard);
      assertScreen(second.get());

      Audio587267_PlaylistManager.getCurrentPlaylist().setCurrentIndex(1);
      // The list is read as a ListView, which the RecyclerView class shown extends, and its
      // adapter must be a PlaylistAdapter or the cast fails.
      ListView rows = second.get().findViewById(R.id.recycler);
      ((PlaylistAdapter) rows.getAdapter()).notifyDataSetChanged();
      host.settle();
      int highlight = second.get().getColor(R.color.current_track_background);
      // With index 1 current, row 1 must carry the highlight colour from resources. Row 0 must
      // carry colour 0, fully transparent. Both backgrounds must be ColorDrawables, or the casts
      // fail the test.
      assertEquals(highlight, ((ColorDrawable) rows.getChildAt(1).getBackground()).getColor());
      assertEquals(0, ((ColorDrawable) rows.getChildAt(0).getBackground()).getColor());
   }

   private static void assertScreen(Audio587267 screen) {
      assertEquals("Top Music", screen.getTitle().toString());
      assertNotNull(screen.getActionBar());
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
      assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
      assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
      assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
      assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
      ListView rows = screen.findViewById(R.id.recycler);
      String[] titles = screen.getResources().getStringArray(R.array.Audio587267_track_titles);
      // A ListView makes children only for rows on screen, so this count equals the number of
      // titles only while every track fits.
      assertEquals(titles.length, rows.getChildCount());
      for (int i = 0; i < titles.length; i++) {
         assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
      }
   }
}
