/*
 * Binds the refresh_list layout: a RelativeLayout root containing a RecyclerView, a Button and a
 * SwipeRefreshLayout. inflate builds the tree detached, adds it to parent when asked and then
 * calls bind; bind resolves the three children in that order and throws naming the first missing
 * one.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.landeren.www.R;

public final class RefreshListBinding {
    public final RecyclerView recyclerView;
    public final Button button;
    public final SwipeRefreshLayout refreshLayout;
    private final RelativeLayout rootView;
    
    private RefreshListBinding(RelativeLayout rootView, RecyclerView recyclerView, Button button, SwipeRefreshLayout refreshLayout) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        this.button = button;
        this.refreshLayout = refreshLayout;
    }
    
    public static RefreshListBinding bind(View view) {
        // Example: with refreshRecycler present but refreshButton absent, the second check fails
        // with id set to R.id.refreshButton, and refreshLayout is never looked up.
        int id;
        id = R.id.refreshRecycler;
        RecyclerView recyclerView = ViewBindings.findChildViewById(view, id);
        if (recyclerView != null) {
            id = R.id.refreshButton;
            Button button = ViewBindings.findChildViewById(view, id);
            if (button != null) {
                id = R.id.refreshLayout;
                SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(view, id);
                if (refreshLayout != null) {
                    // Every child was found, so all three fields are non-null; the root must be a
                    // RelativeLayout for this cast to succeed.
                    return new RefreshListBinding((RelativeLayout) view, recyclerView, button, refreshLayout);
                }
            }
        }
        String missingId;
        missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    
    public static RefreshListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.refresh_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    public RelativeLayout getRoot() {
        return this.rootView;
    }
}
