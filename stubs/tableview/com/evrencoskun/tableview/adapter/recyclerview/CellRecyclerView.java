// Stand-in for TableView's CellRecyclerView: a vertical RecyclerView.
package com.evrencoskun.tableview.adapter.recyclerview;

import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Sets a vertical LinearLayoutManager when constructed.
 */
public class CellRecyclerView extends RecyclerView {
    public CellRecyclerView(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context));
    }
}
