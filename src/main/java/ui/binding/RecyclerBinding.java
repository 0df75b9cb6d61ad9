/*
 * Gives typed access to the recycler layout: a LinearLayout root and a RecyclerView under the id
 * recyclerView. inflate hands the new root to bind, so a layout lacking that id fails at creation
 * rather than later.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.landeren.www.R;

public final class RecyclerBinding {
    public final RecyclerView recyclerView;
    private final LinearLayout rootView;
    
    private RecyclerBinding(LinearLayout rootView, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
    }
    
    public static RecyclerBinding bind(View view) {
        int id = R.id.recyclerView;
        // A null result triggers the exception below instead of yielding a binding with a null
        // list.
        RecyclerView recyclerView = ViewBindings.findChildViewById(view, id);
        if (recyclerView == null) {
            String missingId = view.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new RecyclerBinding((LinearLayout) view, recyclerView);
    }
    
    public static RecyclerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.recycler, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    /**
     * Returns the same LinearLayout bind received, which is what inflate attached when
     * attachToParent was true.
     */
    public LinearLayout getRoot() {
        return this.rootView;
    }
}
