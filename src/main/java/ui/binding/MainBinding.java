/*
 * Binds the main screen, whose root is a CoordinatorLayout, to typed references. bind finds the
 * refresh-content child and delegates it to RefreshContentBinding.bind, producing a nested
 * binding. It then finds a floating action button and a toolbar. Each is required, and the first
 * that is absent ends binding with an exception naming its ID.
 */
package ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.landeren.www.R;

public final class MainBinding {
    private final CoordinatorLayout root;

    /**
     * A nested binding for the included refresh-content view, built by RefreshContentBinding.bind,
     * not a raw view.
     */
    public final RefreshContentBinding refreshContent;

    public final FloatingActionButton fab;

    public final Toolbar toolbar;

    private MainBinding(@NonNull CoordinatorLayout root, @NonNull RefreshContentBinding refreshContent,
            @NonNull FloatingActionButton fab, @NonNull Toolbar toolbar) {
        this.root = root;
        this.refreshContent = refreshContent;
        this.fab = fab;
        this.toolbar = toolbar;
    }

    @NonNull
    public static MainBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.mainRefreshContent;
            // Fetched as a plain View because the nested binding does its own cast and its own
            // child lookups.
            View refreshContent = ViewBindings.findChildViewById(rootView, id);
            if (refreshContent == null) {
                break missingId;
            }
            // The nested bind runs before the fab lookup. A missing refreshFrame therefore throws
            // from inside RefreshContentBinding, naming that ID, before the fab or toolbar are
            // checked.
            RefreshContentBinding binding = RefreshContentBinding.bind(refreshContent);

            id = R.id.mainFab;
            FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
            if (fab == null) {
                break missingId;
            }

            id = R.id.mainToolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // Reached only when the nested binding, fab and toolbar are all present. The root must
            // be a CoordinatorLayout.
            return new MainBinding((CoordinatorLayout) rootView, binding, fab, toolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
