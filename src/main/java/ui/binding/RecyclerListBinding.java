/*
 * Binds the recycler_list layout, a FrameLayout root holding a RecyclerView and a TextView with id
 * listEmpty. inflate creates the tree and then calls bind, which resolves the list first and the
 * text view second.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.landeren.www.R;

public final class RecyclerListBinding {
    public final RecyclerView recyclerView;
    public final TextView emptyView;
    private final FrameLayout rootView;
    
    private RecyclerListBinding(FrameLayout rootView, RecyclerView recyclerView, TextView emptyView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
    }
    
    public static RecyclerListBinding bind(View view) {
        // Only the first absent view is reported: if listRecycler is missing, listEmpty is never
        // searched and id stays at listRecycler.
        int id;
        id = R.id.listRecycler;
        RecyclerView recyclerView = ViewBindings.findChildViewById(view, id);
        if (recyclerView != null) {
            id = R.id.listEmpty;
            TextView emptyView = ViewBindings.findChildViewById(view, id);
            if (emptyView != null) {
                // The root is cast to FrameLayout, unlike the LinearLayout roots of the
                // neighbouring bindings, so binding a view from another layout throws
                // ClassCastException.
                return new RecyclerListBinding((FrameLayout) view, recyclerView, emptyView);
            }
        }
        String missingId;
        missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    
    public static RecyclerListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.recycler_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    public FrameLayout getRoot() {
        return this.rootView;
    }
}
