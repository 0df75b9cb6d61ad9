// Stand-in for TableView's AbstractTableAdapter: keeps the items and creates, binds and wires clicks for every header and
// cell holder through the subclass, and sizes them as a grid: each column as wide as the widest of its header and cells,
// each row as tall as the tallest of its header and cells.
package com.evrencoskun.tableview.adapter;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.evrencoskun.tableview.TableView;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTableAdapter<CH, RH, C> {
    private static final int COLUMN_HEADERS = 0;
    private static final int ROW_HEADERS = 1;
    private static final int CELLS = 2;

    private List<CH> columnHeaderItems = new ArrayList<>();
    private List<RH> rowHeaderItems = new ArrayList<>();
    private List<List<C>> cellItems = new ArrayList<>();
    private TableView tableView;
    private final Part columnHeaderAdapter = new Part(COLUMN_HEADERS);
    private final Part rowHeaderAdapter = new Part(ROW_HEADERS);
    private final Part cellAdapter = new Part(CELLS);
    // The grid's sizes, measured from every header and cell when the items are set; empty until then.
    private int[] columnWidths = new int[0];
    private int[] rowHeights = new int[0];
    private int rowHeaderWidth;
    private int columnHeaderHeight;

    public abstract int getColumnHeaderItemViewType(int position);

    public abstract int getRowHeaderItemViewType(int position);

    public abstract int getCellItemViewType(int position);

    public abstract AbstractViewHolder onCreateCellViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindCellViewHolder(AbstractViewHolder holder, C cellItemModel, int columnPosition, int rowPosition);

    public abstract AbstractViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindColumnHeaderViewHolder(AbstractViewHolder holder, CH columnHeaderItemModel, int columnPosition);

    public abstract AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindRowHeaderViewHolder(AbstractViewHolder holder, RH rowHeaderItemModel, int rowPosition);

    public abstract View onCreateCornerView(ViewGroup parent);

    public void setTableView(TableView tableView) {
        this.tableView = tableView;
    }

    public RecyclerView.Adapter<RecyclerView.ViewHolder> getColumnHeaderRecyclerViewAdapter() {
        return columnHeaderAdapter;
    }

    public RecyclerView.Adapter<RecyclerView.ViewHolder> getRowHeaderRecyclerViewAdapter() {
        return rowHeaderAdapter;
    }

    public RecyclerView.Adapter<RecyclerView.ViewHolder> getCellRecyclerViewAdapter() {
        return cellAdapter;
    }

    public void setAllItems(List<CH> columnHeaderItems, List<RH> rowHeaderItems, List<List<C>> cellItems) {
        this.columnHeaderItems = columnHeaderItems;
        this.rowHeaderItems = rowHeaderItems;
        this.cellItems = cellItems;
        if (tableView != null) {
            measureGrid();
        }
        columnHeaderAdapter.notifyDataSetChanged();
        rowHeaderAdapter.notifyDataSetChanged();
        cellAdapter.notifyDataSetChanged();
    }

    public C getCellItem(int columnPosition, int rowPosition) {
        return cellItems.get(rowPosition).get(columnPosition);
    }

    private void measureGrid() {
        columnWidths = new int[0];
        rowHeights = new int[0];
        int[] widths = new int[columnHeaderItems.size()];
        int[] heights = new int[rowHeaderItems.size()];
        int headerWidth = 0;
        int headerHeight = 0;
        for (int column = 0; column < widths.length; column++) {
            View header = measured(columnHeaderAdapter, tableView.getColumnHeaderRecyclerView(), column);
            widths[column] = header.getMeasuredWidth();
            headerHeight = Math.max(headerHeight, header.getMeasuredHeight());
        }
        for (int row = 0; row < heights.length; row++) {
            View header = measured(rowHeaderAdapter, tableView.getRowHeaderRecyclerView(), row);
            headerWidth = Math.max(headerWidth, header.getMeasuredWidth());
            heights[row] = header.getMeasuredHeight();
            ViewGroup cells = (ViewGroup) measured(cellAdapter, tableView.getCellRecyclerView(), row);
            for (int column = 0; column < cells.getChildCount() && column < widths.length; column++) {
                widths[column] = Math.max(widths[column], cells.getChildAt(column).getMeasuredWidth());
                heights[row] = Math.max(heights[row], cells.getChildAt(column).getMeasuredHeight());
            }
        }
        int cellsWidth = 0;
        for (int width : widths) {
            cellsWidth += width;
        }
        columnWidths = widths;
        rowHeights = heights;
        rowHeaderWidth = headerWidth;
        columnHeaderHeight = headerHeight;
        tableView.fitGrid(headerWidth, headerHeight, cellsWidth);
    }

    /** A holder of its own for the position, created and bound through the subclass and measured at its own size. */
    private View measured(Part part, RecyclerView parent, int position) {
        RecyclerView.ViewHolder holder = part.createViewHolder(parent, part.getItemViewType(position));
        part.bindViewHolder(holder, position);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        holder.itemView.measure(spec(params == null ? -1 : params.width), spec(params == null ? -1 : params.height));
        return holder.itemView;
    }

    private static int spec(int size) {
        return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    /** Gives a bound view its place's size in the grid. */
    private static void fit(View view, int width, int height) {
        view.getLayoutParams().width = width;
        view.getLayoutParams().height = height;
    }

    private class Part extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int kind;

        Part(int kind) {
            this.kind = kind;
        }

        @Override
        public int getItemCount() {
            return kind == COLUMN_HEADERS ? columnHeaderItems.size() : kind == ROW_HEADERS ? rowHeaderItems.size() : cellItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return kind == COLUMN_HEADERS ? getColumnHeaderItemViewType(position) : kind == ROW_HEADERS ? getRowHeaderItemViewType(position) : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (kind == COLUMN_HEADERS) {
                return onCreateColumnHeaderViewHolder(parent, viewType);
            }
            if (kind == ROW_HEADERS) {
                return onCreateRowHeaderViewHolder(parent, viewType);
            }
            return new RecyclerView.ViewHolder(new LinearLayout(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (kind == COLUMN_HEADERS) {
                onBindColumnHeaderViewHolder((AbstractViewHolder) holder, columnHeaderItems.get(position), position);
                if (position < columnWidths.length) {
                    fit(holder.itemView, columnWidths[position], columnHeaderHeight);
                }
                // Only plain clicks reach the listener in this stub, while TableView also reports
                // long presses of headers and cells to it.
                holder.itemView.setOnClickListener(v -> tableView.getTableViewListener().onColumnHeaderClicked(holder, position));
            } else if (kind == ROW_HEADERS) {
                onBindRowHeaderViewHolder((AbstractViewHolder) holder, rowHeaderItems.get(position), position);
                if (position < rowHeights.length) {
                    fit(holder.itemView, rowHeaderWidth, rowHeights[position]);
                }
                holder.itemView.setOnClickListener(v -> tableView.getTableViewListener().onRowHeaderClicked(holder, position));
            } else {
                // Each bind creates new holders for every cell of the row in this stub, while
                // TableView keeps a RecyclerView for each row that recycles its cell holders.
                LinearLayout row = (LinearLayout) holder.itemView;
                row.removeAllViews();
                List<C> items = cellItems.get(position);
                for (int column = 0; column < items.size(); column++) {
                    AbstractViewHolder cell = onCreateCellViewHolder(row, getCellItemViewType(column));
                    onBindCellViewHolder(cell, items.get(column), column, position);
                    if (position < rowHeights.length && column < columnWidths.length) {
                        fit(cell.itemView, columnWidths[column], rowHeights[position]);
                    }
                    int cellColumn = column;
                    cell.itemView.setOnClickListener(v -> tableView.getTableViewListener().onCellClicked(cell, cellColumn, position));
                    row.addView(cell.itemView);
                }
            }
        }
    }
}
