// Stand-in for TableView's TableView: shows the corner, column headers, row headers and cell rows in plain RecyclerViews
// fed by the project's adapter, as a grid that the adapter measures; the header row scrolls sideways with the cells.
package com.evrencoskun.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.evrencoskun.tableview.adapter.AbstractTableAdapter;
import com.evrencoskun.tableview.adapter.recyclerview.CellRecyclerView;
import com.evrencoskun.tableview.listener.ITableViewListener;
import com.evrencoskun.tableview.listener.scroll.VerticalRecyclerViewListener;

public class TableView extends FrameLayout {
    private final LinearLayout left;
    private View corner;
    private final HorizontalScrollView scroller;
    private final RecyclerView columnHeaderRecyclerView;
    private final CellRecyclerView rowHeaderRecyclerView;
    private final CellRecyclerView cellRecyclerView;
    private final VerticalRecyclerViewListener verticalRecyclerViewListener = new VerticalRecyclerViewListener();
    private AbstractTableAdapter<?, ?, ?> adapter;
    private ITableViewListener tableViewListener;
    private boolean ignoreSelectionColors;
    private boolean hasFixedWidth;

    public TableView(Context context) {
        this(context, null);
    }

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        left = new LinearLayout(context);
        left.setOrientation(LinearLayout.VERTICAL);
        rowHeaderRecyclerView = new CellRecyclerView(context);
        left.addView(rowHeaderRecyclerView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        LinearLayout right = new LinearLayout(context);
        right.setOrientation(LinearLayout.VERTICAL);
        columnHeaderRecyclerView = new RecyclerView(context);
        columnHeaderRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        right.addView(columnHeaderRecyclerView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cellRecyclerView = new CellRecyclerView(context);
        right.addView(cellRecyclerView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        scroller = new HorizontalScrollView(context);
        scroller.addView(right);

        LinearLayout root = new LinearLayout(context);
        root.addView(left);
        root.addView(scroller);
        addView(root);
    }

    public <CH, RH, C> void setAdapter(AbstractTableAdapter<CH, RH, C> tableAdapter) {
        adapter = tableAdapter;
        tableAdapter.setTableView(this);
        columnHeaderRecyclerView.setAdapter(tableAdapter.getColumnHeaderRecyclerViewAdapter());
        rowHeaderRecyclerView.setAdapter(tableAdapter.getRowHeaderRecyclerViewAdapter());
        cellRecyclerView.setAdapter(tableAdapter.getCellRecyclerViewAdapter());
        corner = tableAdapter.onCreateCornerView(left);
        left.addView(corner, 0);
    }

    /** Sizes the corner as the row headers' column and the header row, and the header row and cells as all columns. */
    public void fitGrid(int rowHeaderWidth, int columnHeaderHeight, int cellsWidth) {
        corner.setLayoutParams(new LinearLayout.LayoutParams(rowHeaderWidth, columnHeaderHeight));
        rowHeaderRecyclerView.getLayoutParams().width = rowHeaderWidth;
        columnHeaderRecyclerView.getLayoutParams().width = cellsWidth;
        cellRecyclerView.getLayoutParams().width = cellsWidth;
        requestLayout();
    }

    @SuppressWarnings("rawtypes")
    public AbstractTableAdapter getAdapter() {
        return adapter;
    }

    public ITableViewListener getTableViewListener() {
        return tableViewListener;
    }

    public void setTableViewListener(ITableViewListener listener) {
        tableViewListener = listener;
    }

    /**
     * The flag is only stored in this stub, while TableView uses it to leave selected cells and
     * headers uncoloured.
     */
    public void setIgnoreSelectionColors(boolean ignore) {
        ignoreSelectionColors = ignore;
    }

    public void setHasFixedWidth(boolean fixed) {
        hasFixedWidth = fixed;
    }

    public RecyclerView getColumnHeaderRecyclerView() {
        return columnHeaderRecyclerView;
    }

    public CellRecyclerView getCellRecyclerView() {
        return cellRecyclerView;
    }

    public CellRecyclerView getRowHeaderRecyclerView() {
        return rowHeaderRecyclerView;
    }

    /**
     * This listener is never attached here, while TableView adds it to the row header and cell
     * RecyclerViews so their vertical scrolling stays together.
     */
    public VerticalRecyclerViewListener getVerticalRecyclerViewListener() {
        return verticalRecyclerViewListener;
    }

    /**
     * A column whose header view is not laid out scrolls the grid back to its start in this stub,
     * unlike TableView, which can scroll to any column position.
     */
    public void scrollToColumnPosition(int column) {
        View header = columnHeaderRecyclerView.getLayoutManager().findViewByPosition(column);
        scroller.scrollTo(header == null ? 0 : header.getLeft(), 0);
    }
}
