/*
 * Binds the card_item layout to typed references to its views. inflate builds the layout from its
 * resource, optionally adds it to a parent, and passes the root to bind. bind looks up four
 * required children by ID in a fixed order and keeps them, with the root, in an immutable holder.
 * If any child is absent, binding stops with an exception that names the missing resource.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.landeren.www.CardEntry;

import com.landeren.www.R;

public final class CardItemBinding {
    /**
     * The inflated layout root. bind casts it to LinearLayout, so a layout whose root is some
     * other view type fails with ClassCastException instead of binding.
     */
    private final LinearLayout root;

    public final CardEntry card;

    public final TextView titleView;

    public final TextView subtitleView;

    public final ProgressBar progressBar;

    private CardItemBinding(@NonNull LinearLayout root, @NonNull CardEntry card, @NonNull TextView titleView,
            @NonNull TextView subtitleView, @NonNull ProgressBar progressBar) {
        this.root = root;
        this.card = card;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.progressBar = progressBar;
    }

    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static CardItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent lets the inflater build layout params suited to that container, while
        // false stops it from attaching the view. The attach is then done explicitly below, and
        // only when the caller asks for it.
        View root = inflater.inflate(R.layout.card_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CardItemBinding bind(@NonNull View rootView) {
        int id;
        // Before each lookup, its ID is stored in id. When a view is missing, the break leaves the
        // block with id still naming that view, so the error after the block reports the first
        // child not found.
        missingId: {
            id = R.id.cardItemCard;
            CardEntry card = ViewBindings.findChildViewById(rootView, id);
            if (card == null) {
                break missingId;
            }

            id = R.id.cardItemTitle;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.cardItemSubtitle;
            TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            id = R.id.cardItemProgressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            // This line is reached only when all four lookups returned a view.
            return new CardItemBinding((LinearLayout) rootView, card, titleView, subtitleView, progressBar);
        }
        // getResourceName turns the numeric ID into its package:type/entry form. For example, if
        // the title lookup failed, the message ends in id/cardItemTitle.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
