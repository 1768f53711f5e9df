/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent unpacks the
 * track, the asset folder and the sound type, hands them to setSound, and turns the outcome into
 * one of two local broadcasts, each carrying the sound type back. setSound works in a fixed order:
 * it picks and creates the public folder, copies the bytes, inserts the media-store row, and then
 * sets the default. A failure at any step throws, so the default is only changed after the file
 * and its row exist.
 */
package com.NortaTor.topmusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: the track (a bundled
 * asset, or a file fetched over HTTP) is copied into the shared storage's folder for that kind of
 * sound, recorded with the media store and set through RingtoneManager. It answers with the local
 * broadcast RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
   /**
    * The track to set, as a parcelable AudioItem; without it, or without its uri, the request ends
    * in the error broadcast.
    */
   static final String EXTRA_AUDIO_ITEM = "com.NortaTor.topmusic.SetRingtoneService.AUDIO_ITEM";
   /**
    * Asset folder that a bundled track's uri is relative to; null or empty means the uri is the
    * asset path itself, and web links ignore it.
    */
   static final String EXTRA_AUDIO_FOLDER = "com.NortaTor.topmusic.SetRingtoneService.AUDIO_FOLDER";
   /**
    * One of RingtoneManager's TYPE_ constants, defaulting to TYPE_RINGTONE when absent; it is
    * echoed on the reply so a receiver knows which sound the answer concerns.
    */
   static final String EXTRA_RINGTONE_TYPE = "com.NortaTor.topmusic.SetRingtoneService.RINGTONE_TYPE";

   public SetRingtoneService() {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
      String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
      int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
      // Starts as the error action and is switched only after setSound returns without throwing,
      // so any IO or runtime failure leaves ERROR.
      String action = "com.NortaTor.topmusic.SetRingtoneService.ERROR";
      if (item != null && item.uri != null) {
         try {
            setSound(item, folder, type);
            action = "com.NortaTor.topmusic.SetRingtoneService.RINGTONE_SET";
         } catch (IOException | RuntimeException e) {
            e.printStackTrace();
         }
      }
      Intent broadcast = new Intent(action);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }

   private void setSound(AudioItem item, String folder, int type) throws IOException {
      // A notification type picks the Notifications folder and an alarm the Alarms folder; every
      // other value, including unknown ones, picks Ringtones.
      String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
         : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      // mkdirs is tried only when the folder is missing, and its failure stops the request before
      // any download or asset read starts.
      if (!dir.isDirectory() && !dir.mkdirs()) {
         throw new IOException("Cannot make " + dir);
      }
      String name = Uri.parse(item.uri).getLastPathSegment();
      File file = new File(dir, name);
      InputStream in;
      // Web links are opened as a URL stream; other uris are asset paths, prefixed by the folder
      // when one is given (folder "tones" with uri "x.mp3" gives "tones/x.mp3").
      if (item.isWebLink()) {
         in = new URL(item.uri).openStream();
      } else {
         in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
      }
      // Both streams close when this block ends, even if a read or write throws, so the file is
      // complete before the media store hears of it.
      try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
         byte[] buffer = new byte[8192];
         for (int n; (n = source.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
         }
      }
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      // The track's title is used when it is non-empty; otherwise the file name is.
      values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
      // The three flags mirror the chosen type, so an unknown type sets none of them.
      values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.Media.IS_MUSIC, false);
      // The content URI is chosen from the file's path, and a null result from insert becomes an
      // IOException so onHandleIntent broadcasts ERROR.
      Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
      if (uri == null) {
         throw new IOException("The media store did not take " + file);
      }
      // If the system refuses to change the setting, the RuntimeException it throws reaches
      // onHandleIntent's catch and the reply is ERROR.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
   }
}
