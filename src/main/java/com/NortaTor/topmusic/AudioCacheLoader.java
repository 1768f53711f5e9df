package com.NortaTor.topmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files and registers its map under the file's name
 * (AudioCacheService.registerCacheMap). Answers with the local broadcast LOADED, FILE_NOT_FOUND or
 * ERROR, passing MERGE_AND_DELETE on.
 */
public class AudioCacheLoader extends IntentService {
   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
      String result;
      // The stream is closed on every path. A file that does not exist yet answers FILE_NOT_FOUND,
      // not ERROR.
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
         AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(in, null));
         result = "LOADED";
      } catch (FileNotFoundException e) {
         result = "FILE_NOT_FOUND";
      } catch (IOException | RuntimeException e) {
         result = "ERROR";
      }
      // The result ends the action, so receivers filter on one of three actions.
      Intent broadcast = new Intent("com.NortaTor.topmusic.AudioCacheLoader.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      // Passed back unchanged, false when absent, so the receiver can tell what the load was for.
      broadcast.putExtra("com.NortaTor.topmusic.extra.MERGE_AND_DELETE",
         intent.getBooleanExtra("com.NortaTor.topmusic.extra.MERGE_AND_DELETE", false));
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
