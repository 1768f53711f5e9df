/*
 * Stand-in for the Android support library's LinearLayoutManager (not served by any registry
 * here): a vertical list over the RecyclerView stand-in.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** The position of the first row that is wholly on screen, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                // Ignores the list's padding, which the library leaves out of the visible space.
                if (child.getTop() >= 0 && child.getBottom() <= recyclerView.getHeight()) {
                    return recyclerView.getFirstVisiblePosition() + i;
                }
            }
        }
        return -1;
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            // setSelection puts the row at the top; the library scrolls only as far as needed.
            recyclerView.setSelection(position);
        }
    }
}
