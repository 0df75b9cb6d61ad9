/*
 * Binds an already inflated header view whose root is a RelativeLayout. There is no inflate method
 * here, so the caller must supply a view. bind takes the root itself as the container, finds a
 * title and a subtitle below it by ID, and throws an exception naming whichever of the two is
 * absent first.
 */
package ui.binding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.landeren.www.R;

public final class HeaderBinding {
    private final RelativeLayout root;
    public final RelativeLayout container;
    public final TextView titleView;
    public final TextView subtitleView;

    /**
     * The same RelativeLayout is passed as both root and container.
     */
    private HeaderBinding(@NonNull RelativeLayout root, @NonNull RelativeLayout container,
            @NonNull TextView titleView, @NonNull TextView subtitleView) {
        this.root = root;
        this.container = container;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    @NonNull
    public static HeaderBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The root is taken by a direct cast, not by lookup, because findChildViewById
            // searches only below the root. A root of another type throws ClassCastException here,
            // before any lookup runs.
            RelativeLayout container = (RelativeLayout) rootView;

            id = R.id.headerTitle;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.headerSubtitle;
            TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            // Reached only when both text views were found.
            return new HeaderBinding(container, container, titleView, subtitleView);
        }
        // id is still the ID of whichever text view was missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
