package com.NortaTor.topmusic;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track on the web.
 */
final class HttpInfoTask extends TrackInfoTask<String, AudioItem> {
   private final Callback callback;

   HttpInfoTask(Callback callback) {
      this.callback = callback;
   }

   @Override
   protected AudioItem doInBackground(String... urls) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         retriever.setDataSource(urls[0], new HashMap<String, String>());
         return readTags(retriever);
      } catch (RuntimeException e) {
         return null;
      } finally {
         try {
            retriever.release();
         } catch (IOException e) {
            // Nothing more to free.
         }
      }
   }

   @Override
   protected void onPostExecute(AudioItem info) {
      deliver(callback, info);
   }
}
