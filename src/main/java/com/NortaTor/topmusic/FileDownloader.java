/*
 * Each request runs one at a time on the service's worker thread through onHandleIntent, while
 * onStartCommand records cancel times at once on the main thread in the static cancelTimes map
 * that both threads share. isCancelled compares a request's timestamp extra with that map, before
 * the download and again before each chunk is written. Data goes first into a sibling ".part"
 * file, which is renamed to the target only after the whole body has been read. send turns each
 * outcome into a local broadcast.
 */
package com.NortaTor.topmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP to a path, one request after another, and tells how it goes through
 * the local broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each carrying the
 * request's extras. A CANCEL for a URI stops its download, and drops every request for it made
 * before the cancel.
 */
public class FileDownloader extends IntentService {
   static final String ACTION_CANCEL = "com.NortaTor.topmusic.FileDownloader.action.CANCEL";
   private static final String EXTRA_TIMESTAMP = "com.NortaTor.topmusic.extra.TIMESTAMP";
   private static final int TIMEOUT_MILLIS = 15000;
   private static final long PROGRESS_STEP_BYTES = 64 * 1024;

   /** When each URI was last cancelled. */
   private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

   public FileDownloader() {
      super("FileDownloader");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A cancel must act at once, not after the download it is meant to stop.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         // Cancel intents still go on to super.onStartCommand, so they are queued as well, and
         // onHandleIntent then drops them.
         String from_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
         if (from_uri != null) {
            cancelTimes.put(from_uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
         return;
      }
      String from_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
      String to_path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
      if (isCancelled(intent, from_uri)) {
         send("CANCELLED", intent, null);
         return;
      }
      File target = new File(to_path);
      // A file that is already there counts as done, with no request made, unless the request asks
      // to overwrite it.
      if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
         send("DOWNLOADED", intent, null);
         return;
      }
      send("DOWNLOADING", intent, null);
      // Until the rename, the target path never holds a partial file.
      File part = new File(to_path + ".part");
      HttpURLConnection connection = null;
      try {
         connection = (HttpURLConnection) new URL(from_uri).openConnection();
         connection.setConnectTimeout(TIMEOUT_MILLIS);
         connection.setReadTimeout(TIMEOUT_MILLIS);
         String accept = intent.getStringExtra("com.NortaTor.topmusic.extra.ACCEPT_HEADER");
         if (accept != null) {
            connection.setRequestProperty("Accept", accept);
         }
         int code = connection.getResponseCode();
         if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code + " for " + from_uri);
         }
         String type = connection.getContentType();
         ArrayList<String> unacceptable =
            intent.getStringArrayListExtra("com.NortaTor.topmusic.extra.UNACCEPTABLE_MIME_TYPES");
         // Only the base type is compared, trimmed and lower-cased: "Audio/MPEG; charset=x" is
         // looked up as "audio/mpeg", so the list must hold lower-case types.
         if (type != null && unacceptable != null
            && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
            throw new IOException("Unacceptable type " + type + " for " + from_uri);
         }
         // This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
         long total = connection.getContentLengthLong();
         long done = 0;
         long reported = 0;
         try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
               if (isCancelled(intent, from_uri)) {
                  // The stream is closed before the delete so the file is no longer held open;
                  // try-with-resources closes it again afterwards.
                  out.close();
                  part.delete();
                  send("CANCELLED", intent, null);
                  return;
               }
               out.write(buffer, 0, n);
               done += n;
               // With 8192-byte reads, the first PROGRESS goes out after 8 reads at 65536 bytes,
               // and the next at 131072.
               if (done - reported >= PROGRESS_STEP_BYTES) {
                  reported = done;
                  Intent progress = new Intent();
                  progress.putExtra("com.NortaTor.topmusic.extra.PROGRESS_BYTES", done);
                  progress.putExtra("com.NortaTor.topmusic.extra.TOTAL_BYTES", total);
                  send("PROGRESS", intent, progress);
               }
            }
         }
         if (!part.renameTo(target)) {
            throw new IOException("Cannot move the download to " + to_path);
         }
         send("DOWNLOADED", intent, null);
      } catch (IOException | RuntimeException e) {
         // Any partial file is removed. The message extra can be null when the exception has no
         // message.
         part.delete();
         Intent error = new Intent();
         error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
         send("ERROR", intent, error);
      } finally {
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   private static boolean isCancelled(Intent request, String from_uri) {
      Long cancelTime = from_uri != null ? cancelTimes.get(from_uri) : null;
      // A request without a timestamp reads as 0, so any cancel ever recorded for its URI cancels
      // it. A request stamped 1000 is cancelled by a cancel stamped 1000 or later, but not by one
      // stamped 999.
      return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
   }

   private void send(String what, Intent request, Intent more) {
      // Receivers filter on the full action, for example the prefix followed by "DOWNLOADED".
      Intent broadcast = new Intent("com.NortaTor.topmusic.FileDownloader.broadcast." + what);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // Copying every request extra lets a receiver tell which request this is about. Extras from
      // more are added after these, so they win on a shared key.
      broadcast.putExtras(request);
      if (more != null) {
         broadcast.putExtras(more);
      }
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
