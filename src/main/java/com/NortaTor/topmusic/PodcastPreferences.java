package com.NortaTor.topmusic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's settings, kept in the app's default shared preferences.
 */
final class PodcastPreferences {
   private PodcastPreferences() {
   }

   /**
    * Get the player type the user chose; streaming unless set.
    */
   static PlayerType getPlayerType(Context context) {
      // "<package>_preferences" is the file that the default shared preferences use.
      SharedPreferences preferences =
         context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
      // A stored name that is no PlayerType constant throws IllegalArgumentException.
      return PlayerType.valueOf(preferences.getString("player_type", PlayerType.STREAM.name()));
   }
}
