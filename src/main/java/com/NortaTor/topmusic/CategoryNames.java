package com.NortaTor.topmusic;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * The display names of the app's screens ("categories"), found by the screen's index in the
 * activity_000_classes array: the label that the manifest gives that activity.
 */
final class CategoryNames {
   private CategoryNames() {
   }

   static String getName(Context context, int activityIndex) {
      String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
      // An index outside the array gives an empty name, not an exception.
      if (activityIndex < 0 || activityIndex >= classes.length) {
         return "";
      }
      try {
         // The array holds class names relative to the package: "Foo" becomes <package>.Foo.
         ActivityInfo info = context.getPackageManager().getActivityInfo(
            new android.content.ComponentName(context, context.getPackageName() + "." + classes[activityIndex]), 0);
         return info.loadLabel(context.getPackageManager()).toString();
      } catch (PackageManager.NameNotFoundException e) {
         return "";
      }
   }
}
