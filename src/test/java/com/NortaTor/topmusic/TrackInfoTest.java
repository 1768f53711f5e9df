/*
 * Tests the track information dialog, which chooseTrackInfo opens through a context-menu item in
 * group 6 whose item id is the track index. A progress dialog shows first, and waitForInfoDialog
 * then waits for the info dialog itself. setUp keys fake metadata to asset descriptors and starts
 * a local HTTP server at /7.html for the status lookups of track 3, whose uri is pointed at it.
 * The fields page, pageCode and answer set the server's body, status code and delay.
 */
package com.NortaTor.topmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** The track information dialog, from the track menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
   private static final String WEB = "https://example.com/audio/web_track.mp3";
   private AndroidHost host;
   private ActivityController<Audio587267> controller;
   private Audio587267 screen;
   private HttpServer server;
   /**
    * Counts requests to the status page, so a test can prove a lookup was made once and not
    * repeated.
    */
   private final AtomicInteger pageHits = new AtomicInteger();
   /**
    * The three fields are volatile because the server's handler thread reads them while the test
    * thread sets them.
    */
   private volatile String page = "";
   private volatile int pageCode = 200;
   /**
    * A count of 0 lets await return at once; a test that needs a slow answer swaps in a latch of 1
    * before choosing the track.
    */
   private volatile CountDownLatch answer = new CountDownLatch(0);

   @Before
   public void setUp() throws Exception {
      // Robolectric keys metadata for a file descriptor by the string this returns, built from the
      // offset and the file's size. asset() and the app's retriever therefore reach the same key
      // when they open the same asset. The lambda cannot throw IOException, so it rethrows it as
      // an AssertionError.
      DataSource.setFileDescriptorTransform((fd, offset) -> {
         try {
            return "asset:" + offset + ":" + new java.io.FileInputStream(fd).getChannel().size();
         } catch (java.io.IOException e) {
            throw new AssertionError(e);
         }
      });
      Audio587267_PlaylistManager.setCurrentPlaylist(null);
      host = new AndroidHost();
      controller = host.launch(null);
      screen = controller.get();
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/7.html", exchange -> {
         pageHits.incrementAndGet();
         try {
            answer.await();
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
         byte[] body = page.getBytes(StandardCharsets.UTF_8);
         // For the 404 case the page is empty, so the length is 0, which HttpExchange treats as a
         // chunked body rather than none.
         exchange.sendResponseHeaders(pageCode, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      Audio587267_PlaylistManager.getCurrentPlaylist().getItem(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
   }

   @After
   public void tearDown() {
      // A delay of 0 stops the server without waiting for open exchanges.
      server.stop(0);
   }

   private void asset(int index, int key, String value) throws Exception {
      Playlist playlist = Audio587267_PlaylistManager.getCurrentPlaylist();
      // The asset path is the playlist folder plus the item's uri. The descriptor is closed once
      // its key has been registered.
      try (AssetFileDescriptor fd = screen.getAssets().openFd(playlist.folder + "/" + playlist.getItem(index).uri)) {
         ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
            fd.getLength()), key, value);
      }
   }

   private void chooseTrackInfo(int index) {
      screen.onContextItemSelected(new MenuBuilder(screen).add(6, index, 0, "Track information"));
   }

   private Dialog waitForInfoDialog() {
      // Waiting for the dialog type as well as the flag skips past the progress dialog shown while
      // the lookup runs.
      host.waitUntil(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.c);
      return ShadowDialog.getLatestDialog();
   }

   /** OK on the dialog; Robolectric shows a kept dialog without preparing it again, so it is removed. */
   private void closeInfoDialog() {
      ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
      host.settle();
      // Pressing OK must clear the flag that records an open info dialog.
      assertFalse(screen.showingTrackInfo);
      screen.removeDialog(2);
   }

   private String text(int id) {
      return ((TextView) screen.trackInfoView.findViewById(id)).getText().toString();
   }

   private boolean shown(String section) {
      int id = screen.getResources().getIdentifier(section + "_text", "id", screen.getPackageName());
      return screen.trackInfoView.findViewById(id).getVisibility() == View.VISIBLE;
   }

   @Test
   public void aBundledTrackShowsItsTags() throws Exception {
      asset(0, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
      asset(0, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
      asset(1, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

      chooseTrackInfo(0);
      // The progress dialog is already showing when the menu call returns, before any metadata is
      // read.
      assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
      waitForInfoDialog();
      assertEquals("Tagged Title", text(R.id.title_text));
      assertEquals("Tagged Artist", text(R.id.artist_text));
      assertTrue(shown("artist"));
      assertFalse(shown("album"));
      assertFalse(shown("year"));
      assertFalse(shown("shoutcast"));

      closeInfoDialog();
      chooseTrackInfo(1);
      waitForInfoDialog();
      // Track 1 has only a year, so the title falls back to this placeholder text.
      assertEquals("This track has no title.", text(R.id.title_text));
      assertEquals("1999", text(R.id.year_text));
      assertTrue(shown("year"));
   }

   @Test
   public void anUntaggedTrackShowsThatItHasNoTitle() {
      chooseTrackInfo(0);
      waitForInfoDialog();
      assertEquals("This track has no title.", text(R.id.title_text));
      for (String section : new String[] { "artist", "album", "year", "shoutcast", "description" }) {
         // The section name is the failure message, so a failing run names the section that was
         // wrongly visible.
         assertFalse(section, shown(section));
      }
   }

   @Test
   public void aWebFileShowsItsTagsAndASourceThatCannotBeReadShowsNothing() {
      // Registered under the URL itself, so track 2's source is expected to be exactly WEB.
      ShadowMediaMetadataRetriever.addMetadata(WEB, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Web Album");
      chooseTrackInfo(2);
      waitForInfoDialog();
      assertEquals("Web Album", text(R.id.album_text));
      assertTrue(shown("album"));

      closeInfoDialog();
      ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(WEB), new IllegalArgumentException());
      chooseTrackInfo(2);
      // After the failed read, the test waits for the pending task to clear, then settles so that
      // any posted dialog work runs. It then expects neither dialog 2 nor dialog 3.
      host.waitUntil(() -> screen.pendingTask == null);
      host.settle();
      assertFalse(screen.showingTrackInfo);
      assertNull(shadowOf(screen).getDialogById(2));
      assertNull(shadowOf(screen).getDialogById(3));
   }

   @Test
   public void aLiveStreamShowsItsServersStatus() {
      // The fields are read in order as listeners, status, peak, maximum, unique listeners and
      // bitrate. All text after the sixth comma is the song, so "Some, Song" keeps its comma, as
      // the assertions below trace: 12 (9 unique), peak 30, maximum 100, 128 kbps.
      page = "<html><body>12,1,30,100,9,128,Some, Song</body></html>";
      chooseTrackInfo(3);
      waitForInfoDialog();

      String separator = System.getProperty("line.separator");
      // The track name and the song are joined by a blank line built from the platform line
      // separator.
      assertEquals("Live Radio" + separator + separator + "Some, Song", text(R.id.title_text));
      assertEquals(String.join(separator, "The stream is online.", "Listeners: 12 (9 unique)", "Peak listeners: 30",
         "Maximum listeners: 100", "Bitrate: 128 kbps"), text(R.id.shoutcast_text));
   }

   @Test
   public void aStatusPageThatCannotBeHadIsNotFetchedAgain() {
      pageCode = 404;
      chooseTrackInfo(3);
      waitForInfoDialog();
      assertEquals("Live Radio", text(R.id.title_text));
      assertFalse(shown("shoutcast"));
      assertEquals(1, pageHits.get());

      closeInfoDialog();
      chooseTrackInfo(3);
      waitForInfoDialog();
      // Still one hit: the failed status page is remembered, and the second lookup sends no
      // request.
      assertEquals(1, pageHits.get());
   }

   @Test
   public void backingOutOfTheProgressDialogCancelsTheLookup() throws Exception {
      page = "12,1,30,100,9,128,Song";
      // The server now holds its answer until the latch is counted down, so the lookup is still
      // pending when the progress dialog is cancelled.
      answer = new CountDownLatch(1);
      chooseTrackInfo(3);
      // The task is captured before cancelling because the activity clears pendingTask.
      TrackInfoTask<?, ?> lookup = screen.pendingTask;
      ShadowDialog.getLatestDialog().cancel();
      host.settle();
      answer.countDown();
      // Only after the server answers can the task finish, and it must finish as cancelled, with
      // no info dialog and no flag left set.
      host.waitUntil(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);

      assertTrue(lookup.isCancelled());
      assertNull(screen.pendingTask);
      assertFalse(screen.showingTrackInfo);
      assertNull(shadowOf(screen).getDialogById(2));
   }

   @Test
   public void recreatingBringsTheDialogBack() throws Exception {
      asset(0, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
      asset(0, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
      chooseTrackInfo(0);
      waitForInfoDialog();

      controller.recreate();
      screen = controller.get();
      host.settle();
      // Android shows the dialog again from the saved state; Robolectric leaves that to the test.
      assertTrue(screen.showingTrackInfo);
      // The values below must be the tags set before recreation, shown by the new activity's
      // dialog.
      screen.showDialog(2);
      host.settle();

      assertEquals("Tagged Title", text(R.id.title_text));
      assertEquals("Album", text(R.id.album_text));
   }

   @Test
   public void theStatusLineIsParsed() {
      // Six numeric fields and no seventh give an empty song title. Four fields, or fields that
      // are not numbers, make parse return null.
      ShoutcastInfo info = ShoutcastInfo.parse("<html><body>1,0,2,3,4,64</body></html>");
      assertEquals(0, info.streamStatus);
      assertEquals(64, info.bitrate);
      assertEquals("", info.getSongTitle());
      assertNull(ShoutcastInfo.parse("<html><body>1,1,2,3</body></html>"));
      assertNull(ShoutcastInfo.parse("<html><body>a,b,c,d,e,f,Song</body></html>"));
   }
}
