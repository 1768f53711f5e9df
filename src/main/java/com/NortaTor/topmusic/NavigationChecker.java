package com.NortaTor.topmusic;

import android.app.Activity;
import android.content.Context;

/**
 * Tells whether a kind of navigation is available to a screen. "material" navigation is the up
 * arrow in the action bar, so it needs an activity that shows an action bar.
 */
class NavigationChecker {
   boolean isAvailable(Context context, String navigationType) {
      // Any other type, a non-activity context, or an activity without an action bar gives false.
      return "material".equals(navigationType) && context instanceof Activity
         && ((Activity) context).getActionBar() != null;
   }
}
