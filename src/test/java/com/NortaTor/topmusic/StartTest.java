package com.NortaTor.topmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The start: the player screen opens with its tracks. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
   private static final String BROADCAST = "com.NortaTor.topmusic.Audio587267.PlaylistManager.broadcast.";

   @Test
   public void firstStartExpandsAndSavesTheSecondLoads() {
      AndroidHost host = new AndroidHost();
      final List<String> heard = new ArrayList<>();
      IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_NOT_LOADED");
      filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
      filter.addAction(BROADCAST + "PLAYLIST_LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            heard.add(intent.getAction().substring(BROADCAST.length()));
         }
      }, filter);

      ActivityController<Audio587267> first = host.launch(null);
      assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), heard);
      assertScreen(first.get());
      first.pause().stop().destroy();
      host.settle();

      heard.clear();
      ActivityController<Audio587267> second = host.launch(null);
      assertEquals(List.of("PLAYLIST_LOADED"), heard);
      assertScreen(second.get());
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
      assertEquals(titles.length, rows.getChildCount());
      for (int i = 0; i < titles.length; i++) {
         assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
      }
   }
}
