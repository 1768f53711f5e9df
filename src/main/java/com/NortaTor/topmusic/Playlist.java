package com.NortaTor.topmusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a cursor (the current track), its shuffle order and its play modes.
 * Bundled tracks are assets at folder + "/" + uri.
 */
public class Playlist {
   public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

   public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

   /** Why the cursor moves on: the user asked, or the current track ended. */
   public enum AdvanceReason { MANUAL, TRACK_ENDED }

   /** Where the playlist's tracks come from. */
   public enum PlaylistSource { AUTOMATIC, USER }

   /**
    * Made lazily by prepare() and shared by every playlist.
    */
   private static Random random;

   public String id;
   public String name;
   public String description;
   public String activityClass;
   public String folder;
   public String filePrefix;
   public Builder.Origin origin;
   public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
   public RepeatMode repeatMode = RepeatMode.OFF;
   public List<AudioItem> items = new ArrayList<>();
   public List<Integer> shuffleOrder;
   public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
   public int sortOrder;
   public int sortType;
   public int flag;
   /**
    * -1 means no current track.
    */
   private int currentIndex = -1;

   private Playlist() {
   }

   /**
    * A playlist as a store loaded it.
    */
   Playlist(PlaylistStore store, Context context) throws IOException {
      JSONObject json = store.json;
      id = json.optString("id", null);
      name = json.optString("name", null);
      description = json.optString("description", null);
      activityClass = json.optString("activityClass", null);
      folder = json.optString("folder", null);
      filePrefix = json.optString("filePrefix", null);
      try {
         // origin and shuffleOrder are optional. A missing shuffleMode, repeatMode or items fails
         // the load.
         if (json.has("origin")) {
            // An unknown enum name throws IllegalArgumentException, which is reported below as a
            // bad file.
            origin = Builder.Origin.valueOf(json.getString("origin"));
         }
         shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
         repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
         JSONArray array = json.getJSONArray("items");
         for (int i = 0; i < array.length(); i++) {
            items.add(AudioItem.fromJson(array.getJSONObject(i)));
         }
         // Without a stored order, shuffleOrder stays null and order() shuffles on first use.
         array = json.optJSONArray("shuffleOrder");
         if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
               shuffleOrder.add(array.getInt(i));
            }
         }
      } catch (JSONException | IllegalArgumentException e) {
         throw new IOException("Bad playlist file", e);
      }
      sortOrder = json.optInt("sortOrder");
      sortType = json.optInt("sortType");
      flag = json.optInt("flag");
      // Not checked against the items; the getters treat an out-of-range index as no current
      // track.
      currentIndex = json.optInt("currentIndex", -1);
   }

   /** Makes the shared random source used for shuffling ready. */
   static synchronized void prepare() {
      // Synchronized so two threads cannot each make a Random.
      if (random == null) {
         random = new Random();
      }
   }

   /**
    * A screen's playlist is expandable when it is built from resource arrays named after the
    * screen ("<Screen>_track_files" and the rest), which the playlist manager can expand again.
    */
   static boolean isExpandable(Context context) {
      // getIdentifier gives 0 when there is no such resource. A screen class "JazzActivity" needs
      // an array "JazzActivity_track_files".
      return context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_files",
         "array", context.getPackageName()) != 0;
   }

   int size() {
      // items is public and may be set to null; that counts as empty.
      return items != null ? items.size() : 0;
   }

   boolean isValidIndex(int index) {
      return index >= 0 && index < size();
   }

   AudioItem getItem(int index) {
      return isValidIndex(index) ? items.get(index) : null;
   }

   String getItemUri(int index) {
      AudioItem item = getItem(index);
      return item != null ? item.uri : null;
   }

   AudioItem getCurrentItem() {
      return getItem(currentIndex);
   }

   int getCurrentIndex() {
      return currentIndex;
   }

   void setCurrentIndex(int index) {
      currentIndex = index;
   }

   boolean isCurrentIndex(int index) {
      // -1 is never current, even while currentIndex is -1.
      return index != -1 && index == currentIndex;
   }

   /** Two playlists are the same playlist when they have the same id. */
   boolean isSamePlaylist(Playlist other) {
      return other != null && id != null && id.equals(other.id);
   }

   /** Makes a new random play order; the current track, if any, comes first. */
   void shuffle() {
      prepare();
      List<Integer> order = new ArrayList<>();
      for (int i = 0; i < size(); i++) {
         order.add(i);
      }
      Collections.shuffle(order, random);
      if (isValidIndex(currentIndex)) {
         // Removes by value, not by position. With current track 2, a shuffled [3, 2, 0, 1]
         // becomes [2, 3, 0, 1].
         order.remove(Integer.valueOf(currentIndex));
         order.add(0, currentIndex);
      }
      shuffleOrder = order;
   }

   /** The play order: the shuffle order while shuffling, else the list's own order. */
   private List<Integer> order() {
      if (shuffleMode == ShuffleMode.SHUFFLE) {
         // A stored order whose size no longer matches the tracks is reshuffled. One of the same
         // size is kept as it is.
         if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
         }
         return shuffleOrder;
      }
      List<Integer> order = new ArrayList<>();
      for (int i = 0; i < size(); i++) {
         order.add(i);
      }
      return order;
   }

   /**
    * Moves the cursor to the track to play next. A track that ended is played again under
    * ONE_TRACK; past the last track the cursor goes back to the first under ALL_TRACKS, and
    * otherwise stays where it is.
    * @return true if there is a track to play next, false if the playlist has ended.
    */
   boolean advance(AdvanceReason reason) {
      if (size() == 0) {
         return false;
      }
      // ONE_TRACK repeats only when a track ends; a manual skip still moves on.
      if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
         return true;
      }
      List<Integer> order = order();
      // No current track gives indexOf -1, so position 0: the first track in play order.
      int position = order.indexOf(currentIndex) + 1;
      if (position >= order.size()) {
         // At the end, only ALL_TRACKS wraps. Otherwise the cursor stays put and the caller is
         // told the playlist ended.
         if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
         }
         position = 0;
      }
      currentIndex = order.get(position);
      return true;
   }

   /**
    * Moves the cursor to the track before; from the first track to the last under ALL_TRACKS,
    * else it stays on the first.
    */
   boolean previous() {
      if (size() == 0) {
         return false;
      }
      List<Integer> order = order();
      // No current track gives -2, which selects position 0 below, even under ALL_TRACKS.
      int position = order.indexOf(currentIndex) - 1;
      if (position < 0) {
         // From the first track under OFF or ONE_TRACK this stays on it and still returns true.
         position = repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex) ? order.size() - 1 : 0;
      }
      currentIndex = order.get(position);
      return true;
   }

   JSONObject toJson() throws JSONException {
      JSONArray array = new JSONArray();
      for (AudioItem item : items) {
         array.put(item.toJson());
      }
      // org.json's put drops a key whose value is null. Null fields are therefore left out and
      // read back as null through optString.
      JSONObject json = new JSONObject().put("id", id).put("name", name).put("description", description)
         .put("activityClass", activityClass).put("folder", folder).put("filePrefix", filePrefix)
         .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name()).put("items", array)
         .put("sortOrder", sortOrder).put("sortType", sortType).put("flag", flag).put("currentIndex", currentIndex);
      if (origin != null) {
         json.put("origin", origin.name());
      }
      if (shuffleOrder != null) {
         json.put("shuffleOrder", new JSONArray(shuffleOrder));
      }
      return json;
   }

   /**
    * Builds a playlist from the parallel track arrays of the app's resources.
    */
   public static class Builder {
      public enum Origin { RESOURCES, FILE }

      public String prefix;
      public Origin origin;
      public PlaylistSource source;
      public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      public RepeatMode repeatMode = RepeatMode.OFF;
      public String activityClassName;
      String description;
      final List<AudioItem> tracks = new ArrayList<>();

      public Builder(Context context) {
      }

      /**
       * Adds a track for each file; a missing title, description or type is left empty (an
       * empty type is a plain audio file).
       */
      public void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
         // files sets the count. Extra titles, descriptions or types are ignored, and shorter or
         // null arrays give "".
         for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
               AudioItem.Type.fromName(valueAt(types, i))));
         }
      }

      private static String valueAt(String[] values, int index) {
         return values != null && index < values.length ? values[index] : "";
      }

      /** The prefix names the playlist and is the asset folder of its bundled tracks. */
      public Playlist build() {
         Playlist playlist = new Playlist();
         playlist.id = prefix;
         playlist.folder = prefix;
         playlist.filePrefix = prefix;
         // The name is the text after the last '/': "music/jazz" gives "jazz". A prefix without
         // '/' is used whole.
         playlist.name = prefix != null ? prefix.substring(prefix.lastIndexOf('/') + 1) : null;
         playlist.description = description;
         playlist.activityClass = activityClassName;
         playlist.origin = origin;
         playlist.shuffleMode = shuffleMode;
         playlist.repeatMode = repeatMode;
         // The playlist gets its own list, but the AudioItem objects are shared with the builder.
         playlist.items.addAll(tracks);
         if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The order is made while currentIndex is -1, so no track is put first.
            playlist.shuffle();
         }
         return playlist;
      }
   }

   /**
    * A playlist kept as a JSON file in the app's private files, with the time it was saved.
    */
   static class PlaylistStore {
      enum StoreState { NEW, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

      volatile StoreState state = StoreState.NEW;
      long timestamp;
      JSONObject json;

      PlaylistStore() {
      }

      PlaylistStore(Playlist playlist) {
         try {
            // On failure json stays null, and write() then throws.
            json = playlist.toJson();
         } catch (JSONException e) {
            state = StoreState.FAILED;
         }
      }

      boolean isCancelled() {
         return state == StoreState.CANCELLED;
      }

      /**
       * Reads the file; it is left unread if the store is cancelled meanwhile.
       * @throws java.io.FileNotFoundException if there is no such file.
       * @throws IOException if it cannot be read or is no playlist.
       */
      void load(Context context, String filename) throws IOException {
         if (isCancelled()) {
            return;
         }
         state = StoreState.LOADING;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // Stops reading as soon as the store is cancelled; the check below then drops the
            // partial bytes.
            for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
               bytes.write(buffer, 0, n);
            }
         }
         // A cancelled load returns with state CANCELLED and json as it was before.
         if (isCancelled()) {
            return;
         }
         try {
            json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // A file without "timestamp" counts as a bad playlist.
            timestamp = json.getLong("timestamp");
         } catch (JSONException e) {
            state = StoreState.FAILED;
            throw new IOException("Bad playlist file " + filename, e);
         }
         state = StoreState.LOADED;
      }

      /** Writes the playlist with the time of writing. */
      void write(DataOutputStream out) throws IOException {
         if (json == null) {
            throw new IOException("No playlist to write");
         }
         try {
            timestamp = System.currentTimeMillis();
            // The timestamp is stored in the store's own json, so it is kept there after writing.
            json.put("timestamp", timestamp);
         } catch (JSONException e) {
            throw new IOException(e);
         }
         // Raw UTF-8 bytes with no length prefix; load reads the whole file back as one JSON
         // object.
         out.write(json.toString().getBytes(StandardCharsets.UTF_8));
      }
   }

   /**
    * Builds a playlist again from the resource arrays, keeping the id, description, the tracks it
    * already had, and the sort fields of the playlist it replaces.
    */
   static class PlaylistExpander {
      enum ExpandState { PENDING, EXPANDING, EXPANDED, CANCELLED }

      volatile ExpandState state = ExpandState.PENDING;
      List<AudioItem> items;
      int sortOrder;
      int sortType;
      int flag;
      private final String id;
      private final String description;

      PlaylistExpander(String id, String description) {
         this.id = id;
         this.description = description;
      }

      void cancel() {
         state = ExpandState.CANCELLED;
      }

      boolean isCancelled() {
         return state == ExpandState.CANCELLED;
      }

      /**
       * @return A builder for the expanded playlist, or one with the tracks added so far when
       *         cancelled meanwhile.
       */
      Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
         // A cancel before expand() keeps CANCELLED; the state never leaves it.
         if (!isCancelled()) {
            state = ExpandState.EXPANDING;
         }
         // Copied now, so sort fields set after expand() do not reach the built playlist.
         final int sortOrder = this.sortOrder;
         final int sortType = this.sortType;
         final int flag = this.flag;
         // Builder has no sort fields, so build() is overridden to carry them over.
         Builder builder = new Builder(null) {
            @Override
            public Playlist build() {
               Playlist playlist = super.build();
               playlist.sortOrder = sortOrder;
               playlist.sortType = sortType;
               playlist.flag = flag;
               return playlist;
            }
         };
         builder.prefix = id;
         builder.description = description;
         builder.origin = Builder.Origin.RESOURCES;
         builder.source = PlaylistSource.AUTOMATIC;
         // Tracks the playlist already had come first; the resource tracks are appended after
         // them.
         if (items != null) {
            builder.tracks.addAll(items);
         }
         // One track per pass, so a cancel takes effect between tracks.
         for (int i = 0; i < files.length && !isCancelled(); i++) {
            builder.addTracks(new String[] { files[i] }, new String[] { Builder.valueAt(titles, i) },
               new String[] { Builder.valueAt(descriptions, i) }, new String[] { Builder.valueAt(types, i) });
         }
         // After a cancel the state stays CANCELLED, yet the builder with the tracks so far is
         // still returned.
         if (!isCancelled()) {
            state = ExpandState.EXPANDED;
         }
         return builder;
      }
   }
}
