package com.NortaTor.topmusic;

import android.os.Environment;

/**
 * When tracks can be downloaded into the cache.
 */
final class DownloadSettings {
   private DownloadSettings() {
   }

   /** Downloads need writable external storage. */
   static boolean isAvailable() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /** Queued items are downloaded by themselves whenever downloads are possible. */
   static boolean isAutoDownload() {
      // Auto-download has no setting of its own; it follows storage availability alone.
      return isAvailable();
   }
}
