// Stand-in for the Android support library's LinearLayoutManager: the vertical layout of a
// RecyclerView stand-in, with the two position calls the app makes.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

    RecyclerView list;
    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /** Brings the row to the top of the list (as far as the list can scroll). */
    public void scrollToPosition(int position) {
        // Scrolls at once when the list has been laid out; the library only records the position,
        // requests a layout and scrolls during that layout.
        this.pendingPosition = position;
        scrollToPending();
    }

    void scrollToPending() {
        if (this.list == null || this.pendingPosition < 0 || this.list.isLayoutRequested()) {
            return;
        }
        if (this.pendingPosition < this.list.rows.getChildCount()) {
            this.list.scrollTo(0, this.list.rows.getChildAt(this.pendingPosition).getTop());
        }
        this.pendingPosition = RecyclerView.NO_POSITION;
    }

    /** The first row whose whole height lies inside the list's visible area, or -1. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (this.list == null) {
            return RecyclerView.NO_POSITION;
        }
        // Row edges as drawn inside the list, against the part of it not taken by padding.
        int offset = this.list.rows.getTop() - this.list.getScrollY();
        int top = this.list.getPaddingTop();
        int bottom = this.list.getHeight() - this.list.getPaddingBottom();
        for (int i = 0; i < this.list.rows.getChildCount(); i++) {
            View row = this.list.rows.getChildAt(i);
            if (row.getHeight() > 0 && offset + row.getTop() >= top && offset + row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
