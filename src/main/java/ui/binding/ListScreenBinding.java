/*
 * Binds the list_screen layout to typed references: three informational texts, an error text, a
 * RecyclerView and a SwipeRefreshLayout. inflate builds the layout from its resource and
 * optionally attaches it to a parent. bind finds the six required children by ID in a fixed order
 * and stores them with the root in an immutable holder. A missing child makes bind throw an
 * exception naming that child's resource, so an incomplete layout fails at bind time rather than
 * when a field is used.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.landeren.www.R;

public final class ListScreenBinding {
    /**
     * The layout root. It must be a LinearLayout because bind casts the root view to that type.
     */
    private final LinearLayout root;

    public final TextView headerText;

    public final TextView emptyText;

    public final TextView footerText;

    public final RecyclerView recyclerView;

    public final TextView errorText;

    public final SwipeRefreshLayout refreshLayout;

    private ListScreenBinding(@NonNull LinearLayout root, @NonNull TextView headerText, @NonNull TextView emptyText,
            @NonNull TextView footerText, @NonNull RecyclerView recyclerView, @NonNull TextView errorText,
            @NonNull SwipeRefreshLayout refreshLayout) {
        this.root = root;
        this.headerText = headerText;
        this.emptyText = emptyText;
        this.footerText = footerText;
        this.recyclerView = recyclerView;
        this.errorText = errorText;
        this.refreshLayout = refreshLayout;
    }

    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static ListScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with the parent but without attaching gives the root suitable layout params.
        // Attaching happens next, only when requested.
        View root = inflater.inflate(R.layout.list_screen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListScreenBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup sets id first. When a lookup returns null, the break carries that id to the
        // error message below the block.
        missingId: {
            id = R.id.listHeaderText;
            TextView headerText = ViewBindings.findChildViewById(rootView, id);
            if (headerText == null) {
                break missingId;
            }

            id = R.id.listEmptyText;
            TextView emptyText = ViewBindings.findChildViewById(rootView, id);
            if (emptyText == null) {
                break missingId;
            }

            id = R.id.listFooterText;
            TextView footerText = ViewBindings.findChildViewById(rootView, id);
            if (footerText == null) {
                break missingId;
            }

            id = R.id.listRecyclerView;
            // The generic lookup is typed by this variable. A view of another class at this ID
            // throws ClassCastException on assignment.
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.listErrorText;
            TextView errorText = ViewBindings.findChildViewById(rootView, id);
            if (errorText == null) {
                break missingId;
            }

            id = R.id.listRefreshLayout;
            // The refresh layout is found below the root like the other children. The root itself
            // is the LinearLayout and is never returned by these lookups.
            SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (refreshLayout == null) {
                break missingId;
            }

            // Reached only after all six lookups succeed.
            return new ListScreenBinding((LinearLayout) rootView, headerText, emptyText, footerText, recyclerView,
                    errorText, refreshLayout);
        }
        // For example, a layout with no error text reports a name ending in id/listErrorText.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
