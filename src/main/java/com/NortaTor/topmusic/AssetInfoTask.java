package com.NortaTor.topmusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {
   private final Callback callback;

   AssetInfoTask(Callback callback) {
      this.callback = callback;
   }

   @Override
   protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         AssetFileDescriptor descriptor = descriptors[0];
         retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
         return readTags(retriever);
      } catch (RuntimeException e) {
         return null;
      } finally {
         try {
            retriever.release();
            descriptors[0].close();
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
