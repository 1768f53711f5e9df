package com.NortaTor.topmusic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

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
    * The tags of the source the retriever was set to, as a track; a tag the source lacks is null.
    */
   static AudioItem readTags(MediaMetadataRetriever retriever) {
      // Only the title, artist, album and year come from the tags. extractMetadata gives null for
      // a key the source lacks.
      AudioItem info = new AudioItem(null, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
         null, AudioItem.Type.AUDIO);
      info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      return info;
   }

   /**
    * Reads a track's tags from the source that setSource gives the retriever, and hands them to
    * the callback; a source that cannot be read goes to onError.
    */
   abstract static class TagReader<Source> extends TrackInfoTask<Source, AudioItem> {
      private final Callback callback;

      TagReader(Callback callback) {
         this.callback = callback;
      }

      abstract void setSource(MediaMetadataRetriever retriever, Source source) throws IOException;

      @Override
      @SafeVarargs
      protected final AudioItem doInBackground(Source... sources) {
         MediaMetadataRetriever retriever = new MediaMetadataRetriever();
         try {
            // Only the first source is read.
            setSource(retriever, sources[0]);
            return readTags(retriever);
         } catch (IOException | RuntimeException e) {
            // Runtime failures of the retriever also count as an unreadable source and go to
            // onError.
            return null;
         } finally {
            try {
               // Released on every path. Here release may throw IOException, which leaves nothing
               // to undo.
               retriever.release();
            } catch (IOException e) {
               // Nothing more to free.
            }
         }
      }

      @Override
      protected final void onPostExecute(AudioItem info) {
         // Null means the source could not be read.
         if (info != null) {
            callback.onInfoReady(info);
         } else {
            callback.onError();
         }
      }
   }
}
