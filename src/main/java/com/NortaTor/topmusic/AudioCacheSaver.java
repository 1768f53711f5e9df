package com.NortaTor.topmusic;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under a file name (AudioCacheService.registerCacheMap) into
 * that file of the app's private files. Answers with the local broadcast SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   /** AudioCacheService starts this with startForegroundService, on its own notification channel. */
   @Override
   public void onCreate() {
      super.onCreate();
      // A service started with startForegroundService must call startForeground soon after it
      // starts, and onCreate runs before any intent is handled. This builder needs API 26, and the
      // "audio_cache" channel must exist.
      startForeground(R.id.audio_cache_file_notification, new Notification.Builder(this, "audio_cache")
         .setSmallIcon(android.R.drawable.stat_sys_download).build());
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
      // Without a registered map nothing is written, the file stays as it was, and the answer is
      // ERROR.
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      String result = "ERROR";
      if (map != null) {
         try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
            openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
            result = "SAVED";
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      Intent broadcast = new Intent("com.NortaTor.topmusic.AudioCacheSaver.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
