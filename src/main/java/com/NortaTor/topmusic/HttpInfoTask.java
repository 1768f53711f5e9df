package com.NortaTor.topmusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on the web.
 */
final class HttpInfoTask extends TrackInfoTask.TagReader<String> {
   HttpInfoTask(Callback callback) {
      super(callback);
   }

   @Override
   void setSource(MediaMetadataRetriever retriever, String url) {
      // Passing a header map, even an empty one, selects the retriever's URL overload.
      retriever.setDataSource(url, new HashMap<String, String>());
   }
}
