package com.NortaTor.topmusic;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one audio cache file, by key (the track's URI). Downloaded files lie in one
 * directory on external storage; an item keeps its file's name there.
 */
final class AudioCacheMap {
   interface DeleteListener {
      void onDeleted(String key, String path, boolean deleted);
   }

   private static final int FORMAT_VERSION = 1;
   /**
    * A shared map with no delete listener.
    */
   static final AudioCacheMap EMPTY = new AudioCacheMap(null);

   volatile StatusListener statusListener;
   volatile DeleteListener deleteListener;
   /**
    * A concurrent map: write(), merge() and isNameTaken() may iterate while items change. It takes
    * no null key, so item() and the setters throw on a null key.
    */
   private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

   AudioCacheMap(DeleteListener deleteListener) {
      this.deleteListener = deleteListener;
   }

   CacheItem getItem(String key) {
      // A null key gives null here rather than the concurrent map's exception.
      return key != null ? items.get(key) : null;
   }

   boolean contains(String key) {
      return key != null && items.containsKey(key);
   }

   boolean isDownloaded(String key) {
      CacheItem item = getItem(key);
      return item != null && item.cached;
   }

   CacheItem.CacheState getState(String key) {
      CacheItem item = getItem(key);
      return item != null ? item.state : CacheItem.CacheState.NONE;
   }

   String getDirectory() {
      return new File(Environment.getExternalStorageDirectory(), "TopMusic/cache").getPath();
   }

   /**
    * The full path of an item's file; a name that is no key is taken as a file name in the cache
    * directory. Empty when there is no file name.
    */
   String getPath(String key) {
      CacheItem item = getItem(key);
      String name = item != null ? item.fileName : key;
      return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
   }

   void setPath(String key, String path) {
      // Only the name is kept, so "/x/y/song.mp3" becomes "song.mp3". getPath() rebuilds the path
      // under getDirectory(), whatever directory was passed.
      item(key).fileName = new File(path).getName();
   }

   /**
    * A new path in the cache directory for a download of the URI: its last path segment, with a
    * number before it when that name is taken by a file or another item.
    */
   String createPath(String from_uri) {
      String base = Uri.parse(from_uri).getLastPathSegment();
      base = base == null ? "audio" : base.replaceAll("[^A-Za-z0-9._-]", "_");
      String name = base;
      // Names already on disk and names of other items are both skipped. A taken "My_Song.mp3"
      // tries "1_My_Song.mp3", then "2_My_Song.mp3", and so on.
      for (int n = 1; new File(getDirectory(), name).exists() || isNameTaken(name); n++) {
         name = n + "_" + base;
      }
      return new File(getDirectory(), name).getPath();
   }

   private boolean isNameTaken(String name) {
      for (CacheItem item : items.values()) {
         if (name.equals(item.fileName)) {
            return true;
         }
      }
      return false;
   }

   void setPermanent(String key, boolean permanent) {
      item(key).cached = permanent;
   }

   /** Sets an item's state and tells the status listener. */
   void setStatus(String key, CacheItem.CacheState state) {
      item(key).state = state;
      StatusListener listener = statusListener;
      if (listener != null) {
         listener.onStatusChanged(key, state);
      }
   }

   void setValue(String key, int value) {
      item(key).value = value;
   }

   /**
    * Creates the item on first use, so the setters also work on unknown keys.
    */
   private CacheItem item(String key) {
      CacheItem item = items.get(key);
      if (item == null) {
         item = new CacheItem();
         items.put(key, item);
      }
      return item;
   }

   /**
    * Takes in the items of another map. This map's items stay, except that a downloaded item
    * replaces one that is not. When both have the item downloaded to different files, the other
    * map's file is deleted and the delete listener told.
    */
   void merge(AudioCacheMap other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
         String key = entry.getKey();
         CacheItem theirs = entry.getValue();
         CacheItem mine = items.get(key);
         // The other map's item object itself is put in, so both maps then share it.
         if (mine == null || (!mine.cached && theirs.cached)) {
            items.put(key, theirs);
         } else if (mine.cached && theirs.cached && !ObjectUtil.equal(mine.fileName, theirs.fileName)) {
            final String path = new File(getDirectory(), theirs.fileName).getPath();
            final String deletedKey = key;
            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
               @Override
               public void onDeleted(boolean deleted) {
                  // The listener is read when the delete finishes, so a listener set in the
                  // meantime is the one told.
                  DeleteListener listener = deleteListener;
                  if (listener != null) {
                     listener.onDeleted(deletedKey, path, deleted);
                  }
               }
            }).execute(path);
         }
      }
   }

   void write(DataOutputStream out) throws IOException {
      // Layout: version, count, then per item its key, flag, file name ("" for none), state name
      // and value. read() must follow the same order. writeUTF throws for a string over 65535
      // encoded bytes.
      out.writeInt(FORMAT_VERSION);
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
         CacheItem item = entry.getValue();
         out.writeUTF(entry.getKey());
         out.writeBoolean(item.cached);
         out.writeUTF(item.fileName != null ? item.fileName : "");
         out.writeUTF(item.state.name());
         out.writeInt(item.value);
      }
   }

   /** Reads a map that write() wrote; IOException when the data is no such map. */
   static AudioCacheMap read(DataInputStream in, DeleteListener deleteListener) throws IOException {
      // Any other version is an IOException, which the loader reports as ERROR.
      if (in.readInt() != FORMAT_VERSION) {
         throw new IOException("Unknown audio cache format");
      }
      AudioCacheMap map = new AudioCacheMap(deleteListener);
      // A count of zero or less gives an empty map.
      for (int count = in.readInt(); count > 0; count--) {
         CacheItem item = new CacheItem();
         String key = in.readUTF();
         item.cached = in.readBoolean();
         String fileName = in.readUTF();
         // Reverses write(): "" stands for no file name.
         item.fileName = fileName.length() > 0 ? fileName : null;
         try {
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
         } catch (IllegalArgumentException e) {
            throw new IOException("Unknown cache state", e);
         }
         item.value = in.readInt();
         map.items.put(key, item);
      }
      return map;
   }
}
