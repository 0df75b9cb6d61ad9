// Stand-in for TableView's VerticalRecyclerViewListener: a scroll and touch listener that does nothing.
package com.evrencoskun.tableview.listener.scroll;

import android.view.MotionEvent;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Intercepts no touch and ignores every scroll and touch event.
 */
public class VerticalRecyclerViewListener extends RecyclerView.OnScrollListener implements RecyclerView.OnItemTouchListener {
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
