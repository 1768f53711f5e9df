package com.NortaTor.topmusic;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks an item downloaded in a cache file that is not the current one (action SET_DOWNLOADED):
 * the file's map (the registered one, else the file's contents, else a new map) gets the item's
 * path, flag and state and is written back. Answers with the local broadcast SAVED, or ERROR,
 * carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
   static final String ACTION_SET_DOWNLOADED = "com.NortaTor.topmusic.AudioCacheUpdater.action.SET_DOWNLOADED";

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   /** AudioCacheService starts this with startForegroundService, on its own notification channel. */
   @Override
   public void onCreate() {
      super.onCreate();
      // Same as AudioCacheSaver: startForeground must follow startForegroundService, before any
      // intent is handled.
      startForeground(R.id.audio_cache_file_notification, new Notification.Builder(this, "audio_cache")
         .setSmallIcon(android.R.drawable.stat_sys_download).build());
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Other actions are dropped without a broadcast.
      if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
         return;
      }
      String filename = intent.getStringExtra("com.NortaTor.topmusic.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.NortaTor.topmusic.extra.KEY");
      String path = intent.getStringExtra("com.NortaTor.topmusic.extra.PATH");
      String result = "ERROR";
      try {
         // The registered map is taken first, so the change also lands in the copy in memory.
         // setStatus then tells that map's status listener.
         AudioCacheMap map = AudioCacheService.getCacheMap(filename);
         if (map == null) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
               map = AudioCacheMap.read(in, null);
            } catch (FileNotFoundException e) {
               // A missing file starts an empty map. A corrupt one throws instead, so it is not
               // overwritten and the answer is ERROR.
               map = new AudioCacheMap(null);
            }
         }
         // setPath creates the item when it is new. A null key throws here and ends as ERROR.
         map.setPath(key, path);
         map.setPermanent(key, true);
         map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
         try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
            openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
         }
         result = "SAVED";
      } catch (IOException | RuntimeException e) {
         e.printStackTrace();
      }
      Intent broadcast = new Intent("com.NortaTor.topmusic.AudioCacheUpdater.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // All the request's extras are echoed back, so the receiver knows which file, key and path
      // this answers.
      broadcast.putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
