/*
 * Exercises AudioCacheService and AudioCacheMap against a local HTTP server on a free loopback
 * port. Every path answers 200: ten zero bytes as text/html for ".html" paths, and 100000 zero
 * bytes as audio/mpeg otherwise. The answer latch lets a test hold the server's reply so it can
 * check queued or in-flight state, then release it and settle. Most tests compare heard, which
 * setUp clears after the startup broadcasts, with an exact sequence of cache broadcasts.
 */
package com.NortaTor.topmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The audio cache: downloads, deletes, saving and loading, and the screen's cache actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
   /**
    * Prefix shared by the cache's action and broadcast names.
    */
   private static final String CACHE = "com.NortaTor.topmusic.AudioCache.";
   private AndroidHost host;
   private AudioCacheService cache;
   private List<String> heard;
   private HttpServer server;
   private String base;
   /**
    * A zero count lets requests be answered at once, while a test swaps in a latch of one to hold
    * the server until countDown. It is volatile because the server thread reads it.
    */
   private volatile CountDownLatch answer = new CountDownLatch(0);

   @Before
   public void setUp() throws Exception {
      // External storage reads as mounted, and every media file reports a 5000 ms duration with no
      // preparation delay.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
      // Clears the static current playlist so one test's screen does not leak into the next.
      Audio587267_PlaylistManager.setCurrentPlaylist(null);
      // Port 0 lets the system pick a free port, which base reads back.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         try {
            // Each request waits on whichever latch is current when it arrives.
            answer.await();
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
         boolean page = exchange.getRequestURI().getPath().endsWith(".html");
         exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
         byte[] body = new byte[page ? 10 : 100000];
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      host = new AndroidHost();
      cache = host.service(AudioCacheService.class);
      // Makes audio_cache.dat the current cache file before any broadcast is recorded.
      cache.setCurrentFile("audio_cache.dat", false);
      heard = host.record(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ERROR",
         CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
         CACHE + "broadcast.LOADED", CACHE + "broadcast.CANCELLED");
      // Settles, then clears, so startup broadcasts stay out of every test's expected list.
      host.settle();
      heard.clear();
   }

   @After
   public void tearDown() {
      server.stop(0);
   }

   private void start(String action, String uri) {
      host.app.startService(new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class)
         .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
      host.settle();
   }

   private void download(String uri) {
      start("DOWNLOAD", uri);
   }

   @Test
   public void aDownloadLandsInTheCacheDirectory() {
      String uri = base + "song.mp3";
      answer = new CountDownLatch(1);
      host.app.startService(new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
         .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
      // Delivers only the download start, without settling, so the held request keeps the service
      // in the foreground with its Downloading notification.
      host.deliver(shadowOf(host.app).getNextStartedService());
      assertEquals("Downloading", shadowOf(shadowOf(cache).getLastForegroundNotification()).getContentTitle());
      answer.countDown();
      host.settle();

      // Three status changes come first, then DOWNLOADED, then SAVED once the cache is written
      // after the finished download.
      assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED",
         "DOWNLOADED", "SAVED"), heard);
      File file = new File(cache.getFilePath(uri));
      assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
      assertEquals(100000, file.length());
      assertTrue(cache.isDownloaded(uri));
      assertTrue(shadowOf(cache).isForegroundStopped());

      heard.clear();
      // A second download of a cached uri reports READY and ALREADY_IN_CACHE instead of fetching
      // again.
      download(uri);
      assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), heard);
      assertTrue(shadowOf(cache).isForegroundStopped());
   }

   @Test
   public void aPageOrAnUnreachableServerGivesAnError() {
      List<Intent> errors = new java.util.ArrayList<>();
      IntentFilter filter = new IntentFilter(CACHE + "broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            errors.add(intent);
         }
      }, filter);
      // The .html path answers text/html and port 1 refuses connections, and both go through the
      // same five broadcasts, ending in SAVED.
      download(base + "page.html");
      download("http://127.0.0.1:1/song.mp3");

      assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE ERROR", "ERROR", "SAVED",
         "STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE ERROR", "ERROR", "SAVED"), heard);
      assertFalse(cache.isDownloaded(base + "page.html"));
      assertEquals(base + "page.html", errors.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
      // The error message names the content type that was received.
      assertTrue(errors.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
   }

   @Test
   public void aCancelStopsAQueuedDownload() {
      String uri = base + "song.mp3";
      // Holding the server means neither download can finish before the cancel for song.mp3 is
      // delivered.
      answer = new CountDownLatch(1);
      String other = base + "other.mp3";
      cache.downloadItem(other);
      cache.downloadItem(uri);
      host.deliver(shadowOf(host.app).getNextStartedService());
      host.deliver(shadowOf(host.app).getNextStartedService());
      // The cancel goes to FileDownloader with the uri and a timestamp.
      host.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
         .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
         .putExtra("com.NortaTor.topmusic.extra.TIMESTAMP", System.currentTimeMillis()));
      host.deliver(shadowOf(host.app).getNextStartedService());
      answer.countDown();
      host.settle();

      assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
      assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(other).state);
      assertTrue(shadowOf(cache).isForegroundStopped());
   }

   @Test
   public void deleteRemovesTheFileOrTellsWhyNot() {
      String uri = base + "song.mp3";
      download(uri);
      File file = new File(cache.getFilePath(uri));
      heard.clear();
      start("DELETE", uri);
      // The delete may complete after settle returns, so the test waits for DELETED.
      host.waitUntil(() -> heard.contains("DELETED"));
      assertFalse(file.exists());
      assertFalse(cache.isDownloaded(uri));
      // A deleted item stays known to the cache, in state READY.
      assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);

      download(uri);
      file = new File(cache.getFilePath(uri));
      file.delete();
      // A directory with content now sits at the file's path and cannot be deleted, so DELETE
      // reports ERROR and the item stays downloaded.
      assertTrue(new File(file, "inside").mkdirs());
      heard.clear();
      start("DELETE", uri);
      host.waitUntil(() -> heard.contains("ERROR"));
      assertTrue(cache.isDownloaded(uri));

      File emptied = file;
      assertTrue(new File(emptied, "inside").delete());
      // Once the directory is emptied, deleteItem accepts the request; the test then destroys the
      // service and waits for the path to vanish and DELETED to be heard.
      assertTrue(cache.deleteItem(uri));
      cache.onDestroy();
      host.waitUntil(() -> !emptied.exists() && heard.contains("DELETED"));
   }

   @Test
   public void theCacheIsSavedAndLoadedBack() throws Exception {
      String uri = base + "song.mp3";
      download(uri);
      // A value set before saving must come back after loading.
      cache.setItemValue(uri, 42);
      host.app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
         .putExtra(AudioCacheService.EXTRA_FILENAME, "copy.dat"));
      host.settle();
      assertTrue(heard.contains("SAVED"));

      // Unregistering copy.dat makes the load build a new map from the file instead of reusing the
      // registered one.
      AudioCacheService.registerCacheMap("copy.dat", null);
      heard.clear();
      host.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class)
         .putExtra(AudioCacheService.EXTRA_FILENAME, "copy.dat"));
      host.settle();
      AudioCacheMap loaded = AudioCacheService.getCacheMap("copy.dat");
      CacheItem item = loaded.getItem(uri);
      assertTrue(item.cached);
      assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
      assertEquals(42, item.value);
      assertEquals(cache.getFilePath(uri), loaded.getPath(uri));

      // Loading again after unregistering must register a map again.
      AudioCacheService.registerCacheMap("copy.dat", null);
      host.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class)
         .putExtra(AudioCacheService.EXTRA_FILENAME, "copy.dat"));
      host.settle();
      assertNotNull(AudioCacheService.getCacheMap("copy.dat"));

      // A file that does not exist ends with ERROR as the last broadcast.
      host.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class)
         .putExtra(AudioCacheService.EXTRA_FILENAME, "missing.dat"));
      host.settle();
      assertEquals(List.of("ERROR"), heard.subList(heard.size() - 1, heard.size()));
   }

   @Test
   public void theScreensCacheFileIsMergedWhenItBinds() throws Exception {
      // Writes a cache file under the screen's own file name before launch; binding must merge its
      // items into the service's cache and delete the file.
      AudioCacheMap own = new AudioCacheMap(null);
      own.setStatus("http://example.com/own.mp3", CacheItem.CacheState.STOPPED);
      try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio587267_cache.dat",
         Context.MODE_PRIVATE))) {
         own.write(out);
      }
      host.launch(null);
      host.waitUntil(() -> !host.app.getFileStreamPath("Audio587267_cache.dat").exists());

      assertTrue(cache.hasItem("http://example.com/own.mp3"));
      assertTrue(AudioCacheService.wasNotFound(host.app, "Audio587267_cache.dat"));
   }

   @Test
   public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() {
      String uri = base + "song.mp3";
      // The download starts while other.dat is current, then the current file is switched and
      // other.dat unregistered before it finishes.
      cache.setCurrentFile("other.dat", false);
      host.settle();
      cache.startDownload(uri, false, true,
         PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE));
      host.deliver(shadowOf(host.app).getNextStartedService());
      cache.setCurrentFile("audio_cache.dat", false);
      AudioCacheService.registerCacheMap("other.dat", null);
      cache.setItemState(uri, CacheItem.CacheState.READY);
      heard.clear();
      host.settle();

      // The finished download must still be written into other.dat, broadcast DOWNLOADED once,
      // fire the autoplay PendingIntent once and clear the pending mark.
      assertEquals(1, heard.stream().filter("DOWNLOADED"::equals).count());
      assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream()
         .filter(sent -> "autoplay".equals(sent.getAction())).count());
      assertTrue(host.app.getFileStreamPath("other.dat").exists());
      assertFalse(cache.isPending(uri));
      assertTrue(shadowOf(cache).isForegroundStopped());
   }

   /**
    * Builds a menu item with the given group and item id and hands it to the screen's context-menu
    * handler.
    */
   private static boolean choose(Audio587267 screen, int group, int index) {
      return screen.onContextItemSelected(new MenuBuilder(screen).add(group, index, 0, "item"));
   }

   @Test
   public void theScreensCacheActions() {
      Audio587267 screen = host.launch(null).get();
      String uri = base + "web.mp3";
      // Points the third playlist item at the local server so the screen's cache actions fetch
      // from it.
      Audio587267_PlaylistManager.getCurrentPlaylist().getItem(2).uri = uri;

      // Each group number selects one of the screen's cache actions for row 2, and the assertions
      // after each choice check its effect.
      choose(screen, 12, 2);
      host.settle();
      assertTrue(cache.isDownloaded(uri));
      choose(screen, 19, 2);
      host.waitUntil(() -> !cache.isDownloaded(uri));
      cache.setItemValue(uri, 40);
      choose(screen, 18, 2);
      assertEquals(0, cache.getItem(uri).value);

      // With the server held, the download is still running when the next choice arrives, and that
      // choice ends it as CANCELLED.
      answer = new CountDownLatch(1);
      choose(screen, 12, 2);
      host.deliver(shadowOf(host.app).getNextStartedService());
      assertTrue(choose(screen, 13, 2));
      host.deliver(shadowOf(host.app).getNextStartedService());
      answer.countDown();
      host.settle();
      assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);

      // With the player on another playlist, the last choice must download the track, start it
      // playing and switch the player back to the screen's playlist.
      AudioService player = host.service(AudioService.class);
      Playlist.Builder other = new Playlist.Builder(screen);
      other.prefix = "other";
      player.setPlaylist(other.build());
      choose(screen, 11, 2);
      host.settle();
      assertTrue(cache.isDownloaded(uri));
      assertTrue(player.isPlaying());
      assertEquals("Web Track", player.getCurrentItem().title);
      assertEquals(Audio587267_PlaylistManager.getCurrentPlaylist().id, player.getPlaylist().id);
   }

   @Test
   public void theSyncTaskMendsTheCacheFromDiskAndPlayer() {
      String web = "https://example.com/audio/web_track.mp3";
      org.robolectric.android.controller.ActivityController<Audio587267> screen = host.launch(null);
      ((android.widget.ListView) screen.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
      // A web track is marked cached with a path created for it but no file on disk.
      cache.setItemFlag(web, true);
      cache.cacheMap.setPath(web, cache.cacheMap.createPath(web));
      host.settle();
      screen.pause().stop();
      host.settle();
      screen.restart().start().resume();
      // Cycling the screen must record track_1.wav, started by the row click, as PLAYING, and drop
      // the web track whose file is missing.
      host.waitUntil(() -> cache.getItem("track_1.wav") != null
         && cache.getItem("track_1.wav").state == CacheItem.CacheState.PLAYING);
      assertFalse(cache.isDownloaded(web));

      // Pausing the player directly, then cycling the screen again, must bring the cached state to
      // PAUSED.
      host.service(AudioService.class).onStartCommand(new Intent(AudioService.ACTION_PAUSE), 0, 1);
      screen.pause().stop();
      host.settle();
      screen.restart().start().resume();
      host.waitUntil(() -> cache.getItem("track_1.wav").state == CacheItem.CacheState.PAUSED);
   }

   @Test
   public void mergeKeepsDownloadsAndDeletesTheLoserFile() throws Exception {
      List<String> deleted = new java.util.ArrayList<>();
      // The callback records each file deletion as key and success, so the test can wait for the
      // deletion to happen.
      AudioCacheMap mine = new AudioCacheMap((key, path, ok) -> deleted.add(key + " " + ok));
      AudioCacheMap theirs = new AudioCacheMap(null);
      // Three cases: a is only ready here but downloaded there, b exists only there, and c is
      // downloaded in both with different paths.
      mine.setStatus("a", CacheItem.CacheState.READY);
      theirs.setPermanent("a", true);
      theirs.setPath("a", theirs.createPath("http://x/a.mp3"));
      theirs.setStatus("b", CacheItem.CacheState.STOPPED);
      mine.setPermanent("c", true);
      mine.setPath("c", mine.getDirectory() + "/c.mp3");
      theirs.setPermanent("c", true);
      theirs.setPath("c", theirs.getDirectory() + "/c_old.mp3");
      File old = new File(theirs.getPath("c"));
      old.getParentFile().mkdirs();
      assertTrue(old.createNewFile());

      // Expected: a becomes downloaded, b is copied over, and for c this map's path wins while the
      // other's c_old.mp3 is deleted through this map's callback.
      mine.merge(theirs);
      host.waitUntil(() -> !deleted.isEmpty());

      assertTrue(mine.isDownloaded("a"));
      assertEquals(CacheItem.CacheState.STOPPED, mine.getState("b"));
      assertEquals(mine.getDirectory() + "/c.mp3", mine.getPath("c"));
      assertEquals(List.of("c true"), deleted);
      assertFalse(old.exists());
   }

   @Test
   public void newPathsDoNotTakeAUsedName() throws Exception {
      AudioCacheMap map = new AudioCacheMap(null);
      // The escaped space in the url's file name becomes an underscore.
      String first = map.createPath("http://x/a%20song.mp3");
      assertEquals(map.getDirectory() + "/a_song.mp3", first);
      map.setPath("one", first);
      // A second url with the same file name gets a 1_ prefix because the first path is in use.
      assertEquals(map.getDirectory() + "/1_a_song.mp3", map.createPath("http://y/a%20song.mp3"));
      // A key without a stored path maps to a file of that name in the directory, and a null key
      // gives an empty path.
      assertEquals(map.getDirectory() + "/loose.mp3", map.getPath("loose.mp3"));
      assertEquals("", new AudioCacheMap(null).getPath(null));
   }

   @Test
   public void aSecondRequestForAPendingDownloadIsCountedOnce() {
      String uri = base + "song.mp3";
      answer = new CountDownLatch(1);
      // Both calls return true while the request is held, yet DOWNLOADED is heard only once.
      assertTrue(cache.downloadItem(uri));
      assertTrue(cache.downloadItem(uri));
      answer.countDown();
      host.settle();

      assertEquals(1, heard.stream().filter("DOWNLOADED"::equals).count());
      assertTrue(shadowOf(cache).isForegroundStopped());
   }
}
