/*
 * Gives the retriever a bundled asset by its descriptor, offset and length, so the tags are read
 * from inside the app's package file.
 */
package com.NortaTor.topmusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets.
 */
final class AssetInfoTask extends TrackInfoTask.TagReader<AssetFileDescriptor> {
   AssetInfoTask(Callback callback) {
      super(callback);
   }

   @Override
   void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) throws IOException {
      try {
         retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
      } finally {
         // Closed even when setDataSource throws, so the descriptor never stays open.
         descriptor.close();
      }
   }
}
