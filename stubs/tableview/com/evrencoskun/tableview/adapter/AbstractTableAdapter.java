// Stand-in for TableView's AbstractTableAdapter: keeps the items and creates, binds and wires clicks for every header and cell holder through the subclass.
package com.evrencoskun.tableview.adapter;

import android.view.View;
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
        columnHeaderAdapter.notifyDataSetChanged();
        rowHeaderAdapter.notifyDataSetChanged();
        cellAdapter.notifyDataSetChanged();
    }

    public C getCellItem(int columnPosition, int rowPosition) {
        return cellItems.get(rowPosition).get(columnPosition);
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
                holder.itemView.setOnClickListener(v -> tableView.getTableViewListener().onColumnHeaderClicked(holder, position));
            } else if (kind == ROW_HEADERS) {
                onBindRowHeaderViewHolder((AbstractViewHolder) holder, rowHeaderItems.get(position), position);
                holder.itemView.setOnClickListener(v -> tableView.getTableViewListener().onRowHeaderClicked(holder, position));
            } else {
                LinearLayout row = (LinearLayout) holder.itemView;
                row.removeAllViews();
                List<C> items = cellItems.get(position);
                for (int column = 0; column < items.size(); column++) {
                    AbstractViewHolder cell = onCreateCellViewHolder(row, getCellItemViewType(column));
                    onBindCellViewHolder(cell, items.get(column), column, position);
                    int cellColumn = column;
                    cell.itemView.setOnClickListener(v -> tableView.getTableViewListener().onCellClicked(cell, cellColumn, position));
                    row.addView(cell.itemView);
                }
            }
        }
    }
}
