/*
 * Exercises the track menu's set-as-sound and share actions end to end. The screen first asks for
 * write-settings through a dialog and the system settings screen, then for storage. Only then does
 * it start the ringtone service, whose RINGTONE_SET or ERROR broadcast is recorded. setUp mounts
 * external storage, installs a small media store provider under MediaStore's authority and
 * launches the screen. It also starts a loopback HTTP server on a free port that answers /song.wav
 * with a fixed body. That lets a web track be fetched without the network. The server is stopped
 * after each test.
 */
package com.NortaTor.topmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Setting a track as a sound, and sharing what is playing. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneAndShareTest {
   private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
   private AndroidHost host;
   private Audio587267 screen;
   private Playlist playlist;
   private List<String> heard;
   private HttpServer server;

   /** The media store as this test needs it: it takes a row and tells its type. */
   public static class MediaProvider extends ContentProvider {
      /**
       * MIME type per inserted row uri, filled by insert and read by getType.
       */
      private final Map<Uri, String> types = new HashMap<>();

      @Override
      public boolean onCreate() {
         return true;
      }

      @Override
      public Uri insert(Uri uri, ContentValues values) {
         // Row ids count from 1: the first insert yields uri/1, the next uri/2; query, update and
         // delete do nothing.
         Uri row = Uri.withAppendedPath(uri, String.valueOf(types.size() + 1));
         types.put(row, values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
         return row;
      }

      @Override
      public String getType(Uri uri) {
         return types.get(uri);
      }

      @Override
      public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
         return null;
      }

      @Override
      public int update(Uri uri, ContentValues values, String selection, String[] args) {
         return 0;
      }

      @Override
      public int delete(Uri uri, String selection, String[] args) {
         return 0;
      }
   }

   @Before
   public void setUp() throws Exception {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
      Audio587267_PlaylistManager.setCurrentPlaylist(null);
      host = new AndroidHost();
      heard = host.record("com.NortaTor.topmusic.SetRingtoneService.RINGTONE_SET",
         "com.NortaTor.topmusic.SetRingtoneService.ERROR");
      screen = host.launch(null).get();
      playlist = Audio587267_PlaylistManager.getCurrentPlaylist();
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/song.wav", exchange -> {
         byte[] body = "RIFF-web-song".getBytes();
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
   }

   @After
   public void tearDown() {
      server.stop(0);
   }

   /**
    * Write-settings is decided by the app-op mode for this uid and package; MODE_ERRORED makes the
    * check fail.
    */
   private void setCanWriteSettings(boolean allowed) {
      shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
         Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
   }

   /**
    * The group id picks the action and the item id the row, as these tests use them: group 1
    * ringtone, 2 notification sound, 3 alarm, 4 share.
    */
   private boolean choose(int group, int index) {
      return screen.onContextItemSelected(new MenuBuilder(screen).add(group, index, 0, "item"));
   }

   private AlertDialog dialog() {
      return (AlertDialog) ShadowDialog.getLatestDialog();
   }

   /**
    * Grants storage and answers with the request code of the screen's last permission request, so
    * the result matches the request the screen made.
    */
   private void grantStorage() {
      shadowOf(host.app).grantPermissions(WRITE);
      int code = shadowOf(screen).getLastRequestedPermission().requestCode;
      screen.onRequestPermissionsResult(code, new String[] { WRITE }, new int[] { PackageManager.PERMISSION_GRANTED });
      host.settle();
   }

   @Test
   public void aBundledTrackBecomesTheRingtoneOnceSettingsAndStorageAreAllowed() {
      setCanWriteSettings(false);
      // Without write-settings the first step is an explanation dialog; its positive button opens
      // the system's write-settings screen for a result.
      choose(1, 0);
      assertEquals("To set a sound, allow this app to modify system settings.",
         shadowOf(dialog()).getMessage().toString());
      dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      host.settle();
      Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

      setCanWriteSettings(true);
      // Coming back from settings with the permission granted moves on to asking for storage.
      shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
      assertEquals(WRITE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
      grantStorage();

      assertEquals(List.of("RINGTONE_SET"), heard);
      // The bundled track is copied by its file name into the public Ringtones folder, checked by
      // length, and the default ringtone uri is then set.
      File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track_1.wav");
      assertEquals(4044, copy.length());
      assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
   }

   @Test
   public void cancellingTheSettingsQuestionDropsTheRequest() {
      setCanWriteSettings(false);
      choose(3, 0);
      // Once the settings question is cancelled, a later settings result asks for nothing.
      dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
      host.settle();
      setCanWriteSettings(true);
      screen.onActivityResult(50, Activity.RESULT_OK, null);

      assertNull(shadowOf(screen).getLastRequestedPermission());
   }

   @Test
   public void aWebFileIsFetchedForTheNotificationSoundAfterTheRationale() {
      setCanWriteSettings(true);
      // With the rationale flag on, the screen explains the storage request in a dialog before
      // asking.
      shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
      // Row 2 is pointed at the local server so the download is real but stays on loopback.
      playlist.getItem(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.wav";
      choose(2, 2);
      assertEquals("To set a sound, allow this app to save the track to your storage.",
         shadowOf(dialog()).getMessage().toString());
      dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      host.settle();
      grantStorage();

      assertEquals(List.of("RINGTONE_SET"), heard);
      File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "song.wav");
      // The copy is named after the url's last path segment, and its length is the 13-byte body
      // the server sent.
      assertEquals(13, copy.length());

      playlist.getItem(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.wav";
      // /missing.wav has no handler on the server, so the fetch fails and the service broadcasts
      // ERROR; storage is already granted, so no dialog comes first.
      choose(3, 2);
      host.settle();
      assertEquals(List.of("RINGTONE_SET", "ERROR"), heard);
   }

   @Test
   public void setSoundRefusesWhatItCannotSet() {
      setCanWriteSettings(true);
      shadowOf(host.app).grantPermissions(WRITE);
      // Unmounted storage, a live stream as alarm and a device with no phone each end in a toast,
      // and no service start is recorded. With no phone, the ringtone group is left out of the
      // track's context menu.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
      choose(2, 0);
      assertEquals("Cannot set the notification sound without external storage.", ShadowToast.getTextOfLatestToast());
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      choose(3, 3);
      assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

      shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      choose(1, 0);
      assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(host.app).getNextStartedService());
      ContextMenu menu = new ContextMenuBuilder(screen);
      screen.onCreateTrackContextMenu(menu, 0);
      for (int i = 0; i < menu.size(); i++) {
         assertTrue(menu.getItem(i).getGroupId() != 1);
      }
   }

   /**
    * Takes the next started activity, checks it is a plain-text send, and returns its text.
    */
   private String sharedText() {
      Intent share = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, share.getAction());
      assertEquals("text/plain", share.getType());
      return share.getStringExtra(Intent.EXTRA_TEXT);
   }

   @Test
   public void theTrackMenuSharesTheTracksDescription() {
      AudioItem item = playlist.getItem(0);
      item.artist = "Artist";
      item.year = "1999";
      choose(4, 0);
      // The text is the title, then the artist (or the album when artist is null) and the year in
      // brackets; a web track adds its uri, and an empty title falls back to the file name.
      assertEquals("Listening to First Track (Artist, 1999)", sharedText());
      item.artist = null;
      item.album = "Album";
      choose(4, 0);
      assertEquals("Listening to First Track (Album, 1999)", sharedText());
      choose(4, 2);
      assertEquals("Listening to Web Track https://example.com/audio/web_track.mp3", sharedText());
      playlist.getItem(1).title = "";
      choose(4, 1);
      assertEquals("Listening to track_2.wav", sharedText());
   }

   @Test
   public void theOptionsMenuSharesWhatIsPlaying() {
      MenuItem share = shadowOf(screen).getOptionsMenu().findItem(R.id.share);
      screen.onOptionsItemSelected(share);
      // With no current track the text names Top Music; otherwise it describes the current item,
      // including the uri once the web track is started from the context menu.
      assertEquals("Listening to Top Music", sharedText());

      playlist.setCurrentIndex(1);
      screen.onOptionsItemSelected(share);
      assertEquals("Listening to Second Track", sharedText());

      screen.onContextItemSelected(new MenuBuilder(screen).add(14, 2, 0, "Start"));
      host.settle();
      screen.onOptionsItemSelected(share);
      assertEquals("Listening to Web Track https://example.com/audio/web_track.mp3", sharedText());
   }
}
