package com.NortaTor.topmusic;

/**
 * What a live stream's server tells of it on its status page ("7.html"): the plain line
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
final class ShoutcastInfo {
   /**
    * One shared instance with zero counts and an empty title.
    */
   private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

   int currentListeners;
   int streamStatus;
   int peakListeners;
   int maxListeners;
   int uniqueListeners;
   int bitrate;
   private String songTitle = "";

   /** The one empty info: no server said anything. */
   static ShoutcastInfo empty() {
      return EMPTY;
   }

   String getSongTitle() {
      return songTitle;
   }

   /**
    * Parses the status page: its html and body tags are dropped, and the line left must hold six
    * numbers, then the song title (which may itself hold commas, or be missing).
    * @return The info, or null when the page holds no such line.
    */
   static ShoutcastInfo parse(String page) {
      // Drops every tag: "<html><body>3,1,9,100,5,128,Song</body></html>" leaves
      // "3,1,9,100,5,128,Song".
      String line = page.replaceAll("<[^>]*>", "").trim();
      // A limit of 7 keeps commas in the title: "3,1,9,100,5,128,A, B" gives the title "A, B".
      String[] fields = line.split(",", 7);
      // Six fields are enough; the title is then "".
      if (fields.length < 6) {
         return null;
      }
      ShoutcastInfo info = new ShoutcastInfo();
      try {
         info.currentListeners = Integer.parseInt(fields[0].trim());
         info.streamStatus = Integer.parseInt(fields[1].trim());
         info.peakListeners = Integer.parseInt(fields[2].trim());
         info.maxListeners = Integer.parseInt(fields[3].trim());
         info.uniqueListeners = Integer.parseInt(fields[4].trim());
         info.bitrate = Integer.parseInt(fields[5].trim());
      } catch (NumberFormatException e) {
         return null;
      }
      info.songTitle = fields.length > 6 ? fields[6].trim() : "";
      return info;
   }
}
