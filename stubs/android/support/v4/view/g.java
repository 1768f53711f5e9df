/*
 * Stand-in for the Android support library's MenuItemCompat under its shortened name "g":
 * b(item) shows an indeterminate progress bar as the item's action view, a(item) removes it.
 */
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public final class g {
    public static void b(MenuItem item) {
        ProgressBar progress = new ProgressBar(ActivityThread.currentApplication());
        progress.setIndeterminate(true);
        item.setActionView(progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
