/*
 * Stand-in for the support library's LinearLayoutManager, which no registry serves: it answers
 * for the vertical list of the RecyclerView stand-in beside it.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView != null ? recyclerView.firstCompletelyVisible() : RecyclerView.NO_POSITION;
    }
}
