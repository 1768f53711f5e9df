package com.NortaTor.topmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from the app's themes, and the colours derived from them for the controls.
 */
final class ThemeUtils {
   private ThemeUtils() {
   }

   /** The colour an attribute of the context's theme gives, or 0 when it gives none. */
   static int getAttrColor(Context context, int attr) {
      TypedValue value = new TypedValue();
      // References are followed to the final value. Only a plain colour int is taken; any other
      // type gives 0.
      if (context.getTheme().resolveAttribute(attr, value, true)
         && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
         return value.data;
      }
      // 0 is also transparent black, so a theme colour of 0 looks the same as an unset one.
      return 0;
   }

   /** The style resource an attribute of the context's theme names, or 0 when it is unset. */
   static int getThemeResId(Context context, int attr) {
      TypedValue value = new TypedValue();
      // Passing false keeps the reference itself rather than what it resolves to.
      if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
         return value.data;
      }
      return 0;
   }

   /** The primary colour that a theme (a style resource) sets. */
   static int getThemeColor(Context context, int themeResId) {
      TypedArray values = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
      int color = values.getColor(0, 0);
      // Recycled at once, since the array is only read here.
      values.recycle();
      return color;
   }

   /** Black on a light colour, white on a dark one. */
   static int getContrastColor(int color) {
      // The weights sum to 1, so luminance runs from 0 to 1. Yellow (255,255,0) gives 0.886, so
      // black; pure red gives 0.299, so white.
      double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
      return luminance > 0.5 ? Color.BLACK : Color.WHITE;
   }

   /** The active colour half-way faded into the base colour, for controls that are off. */
   static int getInactiveColor(int base, int active) {
      // Alpha is dropped, so the result is opaque. Base white and active black give (127,127,127).
      return Color.rgb((Color.red(base) + Color.red(active)) / 2,
         (Color.green(base) + Color.green(active)) / 2,
         (Color.blue(base) + Color.blue(active)) / 2);
   }
}
