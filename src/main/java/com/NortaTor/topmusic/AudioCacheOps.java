package com.NortaTor.topmusic;

import android.app.PendingIntent;

/**
 * What the audio cache does for its clients, by the key of an item (the track's URI).
 */
interface AudioCacheOps {
   CacheItem getItem(String from_uri);

   boolean hasItem(String from_uri);

   boolean isDownloaded(String from_uri);

   String getFilePath(String from_uri);

   boolean deleteItem(String from_uri);

   void setItemState(String from_uri, CacheItem.CacheState status);

   void setItemFlag(String from_uri, boolean permanent);

   boolean startDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

   boolean downloadItem(String from_uri);
}
