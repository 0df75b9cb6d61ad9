/*
 * Binds a view whose root is a SwipeRefreshLayout. The root is taken by cast, and its required
 * FrameLayout child is found by ID. MainBinding calls bind on the view it finds at
 * mainRefreshContent. A missing frame throws an exception that names the frame's resource.
 */
package ui.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.landeren.www.R;

public final class RefreshContentBinding {
    private final SwipeRefreshLayout root;

    /**
     * Holds the same SwipeRefreshLayout as root.
     */
    public final SwipeRefreshLayout refreshLayout;

    public final FrameLayout frame;

    private RefreshContentBinding(@NonNull SwipeRefreshLayout root, @NonNull SwipeRefreshLayout refreshLayout,
            @NonNull FrameLayout frame) {
        this.root = root;
        this.refreshLayout = refreshLayout;
        this.frame = frame;
    }

    @NonNull
    public static RefreshContentBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // A direct cast is used because findChildViewById searches only below the root. A root
            // of another type throws ClassCastException before the frame lookup.
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView;

            id = R.id.refreshFrame;
            FrameLayout frame = ViewBindings.findChildViewById(rootView, id);
            if (frame == null) {
                break missingId;
            }

            // The same object fills both the root and refreshLayout.
            return new RefreshContentBinding(refreshLayout, refreshLayout, frame);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
