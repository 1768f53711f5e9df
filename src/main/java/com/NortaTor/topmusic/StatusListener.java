package com.NortaTor.topmusic;

/**
 * Told when the state of an item of the audio cache changes.
 */
interface StatusListener {
   /**
    * Called with the item's key and the state it has now.
    */
   void onStatusChanged(String key, CacheItem.CacheState status);
}
