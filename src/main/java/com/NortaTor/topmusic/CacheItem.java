package com.NortaTor.topmusic;

/**
 * One item of the audio cache: whether its file is downloaded (cached), the file's name in the
 * cache directory, its state and a stored value (where playing it stopped).
 */
final class CacheItem {
   enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

   /**
    * EMPTY is shared by every caller of empty(), so setting a field on it changes what all of them
    * see.
    */
   private static final CacheItem EMPTY = new CacheItem();

   volatile boolean cached;
   volatile String fileName;
   volatile CacheState state = CacheState.NONE;
   volatile int value;

   /** The one empty item, for when there is no cache to ask. */
   static CacheItem empty() {
      return EMPTY;
   }
}
