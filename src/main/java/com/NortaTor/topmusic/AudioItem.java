package com.NortaTor.topmusic;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: a file bundled in the app's assets (a plain path, relative to the
 * playlist's folder), a file on the web, or a live stream.
 */
public class AudioItem implements Parcelable {
   /** What kind of track it is, from the playlist's track type strings. */
   public enum Type {
      AUDIO,
      LIVE_STREAM;

      boolean isLiveStream() {
         return this == LIVE_STREAM;
      }

      /** "stream" and "live" name a live stream; anything else is a plain audio file. */
      static Type fromName(String name) {
         // Case is ignored, and the enum's own name "LIVE_STREAM" also counts. Null and any other
         // name give AUDIO.
         if (name != null && (name.equalsIgnoreCase("stream") || name.equalsIgnoreCase("live")
            || name.equalsIgnoreCase(LIVE_STREAM.name()))) {
            return LIVE_STREAM;
         }
         return AUDIO;
      }
   }

   private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

   public String uri;
   public String title;
   public String description;
   public String artist;
   public String album;
   public String year;
   public Type type;

   public AudioItem(String uri, String title, String description, Type type) {
      this.uri = uri;
      this.title = title;
      this.description = description;
      this.type = type != null ? type : Type.AUDIO;
   }

   /** The one empty item, which matches no track. */
   static AudioItem empty() {
      return EMPTY;
   }

   boolean isWebLink() {
      String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
      return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
   }

   /** A bundled track has no scheme: its uri is a path in the app's assets. */
   boolean isAsset() {
      return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null;
   }

   /** Only a file on the web can be downloaded into the cache. */
   boolean isCacheable() {
      return isWebLink() && !type.isLiveStream();
   }

   /**
    * The form in which two ways of writing one address compare equal (ignoring case): no
    * surrounding blanks, escapes decoded and no trailing slash.
    */
   static String normalizeUri(String uri) {
      String text = Uri.decode(uri.trim());
      while (text.endsWith("/")) {
         text = text.substring(0, text.length() - 1);
      }
      return text;
   }

   /** Null-safe: two nulls are the same, and so are two equal items. */
   static boolean same(AudioItem a, AudioItem b) {
      return ObjectUtil.equal(a, b);
   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof AudioItem)) {
         return false;
      }
      AudioItem item = (AudioItem) other;
      // Every field is compared, while hashCode uses only uri. That stays consistent because equal
      // items have equal uris.
      return ObjectUtil.equal(uri, item.uri) && ObjectUtil.equal(title, item.title)
         && ObjectUtil.equal(description, item.description) && ObjectUtil.equal(artist, item.artist)
         && ObjectUtil.equal(album, item.album) && ObjectUtil.equal(year, item.year) && type == item.type;
   }

   @Override
   public int hashCode() {
      return uri != null ? uri.hashCode() : 0;
   }

   JSONObject toJson() throws JSONException {
      // org.json's put with a null value leaves the key out. fromJson's null fallbacks then
      // restore those fields as null.
      return new JSONObject().put("uri", uri).put("title", title).put("description", description)
         .put("artist", artist).put("album", album).put("year", year).put("type", type.name());
   }

   static AudioItem fromJson(JSONObject json) {
      AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
         json.optString("description", null), Type.valueOf(json.optString("type", Type.AUDIO.name())));
      item.artist = json.optString("artist", null);
      item.album = json.optString("album", null);
      item.year = json.optString("year", null);
      return item;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(uri);
      out.writeString(title);
      out.writeString(description);
      out.writeString(artist);
      out.writeString(album);
      out.writeString(year);
      out.writeString(type.name());
   }

   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
      @Override
      public AudioItem createFromParcel(Parcel in) {
         // The reads must keep writeToParcel's order. A null type is passed first and then
         // replaced by the parcelled one.
         AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
         item.artist = in.readString();
         item.album = in.readString();
         item.year = in.readString();
         item.type = Type.valueOf(in.readString());
         return item;
      }

      @Override
      public AudioItem[] newArray(int size) {
         return new AudioItem[size];
      }
   };
}
