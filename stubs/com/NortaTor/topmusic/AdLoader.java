/*
 * Stand-in for the ad service: no ads are served here. The banner holder is left empty and
 * hidden, and reset() has nothing to forget.
 */
package com.NortaTor.topmusic;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdLoader {
    static void loadBannerAd(Activity activity, LinearLayout holder) {
        if (holder != null) {
            holder.setVisibility(View.GONE);
        }
    }

    static void reset() {
    }
}
