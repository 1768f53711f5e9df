package com.NortaTor.topmusic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's information away from the main thread and hands the result to a callback
 * on the main thread. A cancelled lookup hands nothing on.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
   interface Callback {
      void onInfoReady(AudioItem info);

      void onError();
   }

   /**
    * The tags of the source the retriever was set to, as a track; null when it has none of
    * them.
    */
   static AudioItem readTags(MediaMetadataRetriever retriever) {
      AudioItem info = new AudioItem(null, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
         null, AudioItem.Type.AUDIO);
      info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      if (info.title == null && info.artist == null && info.album == null
         && info.year == null) {
         return null;
      }
      return info;
   }

   /** Hands a track's information, or the lack of it, to the callback. */
   static void deliver(Callback callback, AudioItem info) {
      if (info != null) {
         callback.onInfoReady(info);
      } else {
         callback.onError();
      }
   }
}
