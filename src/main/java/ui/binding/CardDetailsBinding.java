/*
 * Binds a MaterialCardView root holding ten CardEntry views, a button, a label TextView and a
 * LinearLayout. bind checks each of the thirteen children in a fixed order and builds the binding
 * only when all are present; otherwise it throws naming the first absent one. Callers pass bind a
 * view already inflated from the matching layout.
 */
package ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.landeren.www.CardEntry;
import com.google.android.material.card.MaterialCardView;

import com.landeren.www.R;

public final class CardDetailsBinding {
    public final CardEntry entry1;
    public final Button button;
    public final CardEntry entry2;
    public final CardEntry entry3;
    public final CardEntry entry4;
    public final CardEntry entry5;
    public final CardEntry entry6;
    public final CardEntry entry7;
    public final TextView labelView;
    public final CardEntry entry8;
    public final CardEntry entry9;
    public final CardEntry entry10;
    public final LinearLayout detailsLayout;
    private final MaterialCardView rootView;
    
    /**
     * Private, so an instance can only come from bind, which passes here only after every lookup
     * has returned non-null.
     */
    private CardDetailsBinding(MaterialCardView rootView, CardEntry entry1, Button button, CardEntry entry2, CardEntry entry3, CardEntry entry4, CardEntry entry5, CardEntry entry6, CardEntry entry7, TextView labelView, CardEntry entry8, CardEntry entry9, CardEntry entry10, LinearLayout detailsLayout) {
        this.rootView = rootView;
        this.entry1 = entry1;
        this.button = button;
        this.entry2 = entry2;
        this.entry3 = entry3;
        this.entry4 = entry4;
        this.entry5 = entry5;
        this.entry6 = entry6;
        this.entry7 = entry7;
        this.labelView = labelView;
        this.entry8 = entry8;
        this.entry9 = entry9;
        this.entry10 = entry10;
        this.detailsLayout = detailsLayout;
    }
    
    public static CardDetailsBinding bind(View view) {
        // id is overwritten just before each lookup, so when a lookup fails it still holds the id
        // that was not found; the fall-through at the end relies on this to name the right view.
        int id;
        // For example, if detailsEntry1 and detailsButton resolve but detailsEntry2 does not, the
        // nesting stops at the third check with id equal to R.id.detailsEntry2, and the exception
        // names that resource.
        id = R.id.detailsEntry1;
        CardEntry entry1 = ViewBindings.findChildViewById(view, id);
        if (entry1 != null) {
            id = R.id.detailsButton;
            Button button = ViewBindings.findChildViewById(view, id);
            if (button != null) {
                id = R.id.detailsEntry2;
                CardEntry entry2 = ViewBindings.findChildViewById(view, id);
                if (entry2 != null) {
                    id = R.id.detailsEntry3;
                    CardEntry entry3 = ViewBindings.findChildViewById(view, id);
                    if (entry3 != null) {
                        id = R.id.detailsEntry4;
                        CardEntry entry4 = ViewBindings.findChildViewById(view, id);
                        if (entry4 != null) {
                            id = R.id.detailsEntry5;
                            CardEntry entry5 = ViewBindings.findChildViewById(view, id);
                            if (entry5 != null) {
                                id = R.id.detailsEntry6;
                                CardEntry entry6 = ViewBindings.findChildViewById(view, id);
                                if (entry6 != null) {
                                    id = R.id.detailsEntry7;
                                    CardEntry entry7 = ViewBindings.findChildViewById(view, id);
                                    if (entry7 != null) {
                                        // The label is looked up between the seventh and eighth
                                        // entries; reordering these checks changes which id is
                                        // reported when several views are missing, since only the
                                        // first failure is named.
                                        id = R.id.detailsLabel;
                                        TextView labelView = ViewBindings.findChildViewById(view, id);
                                        if (labelView != null) {
                                            id = R.id.detailsEntry8;
                                            CardEntry entry8 = ViewBindings.findChildViewById(view, id);
                                            if (entry8 != null) {
                                                id = R.id.detailsEntry9;
                                                CardEntry entry9 = ViewBindings.findChildViewById(view, id);
                                                if (entry9 != null) {
                                                    id = R.id.detailsEntry10;
                                                    CardEntry entry10 = ViewBindings.findChildViewById(view, id);
                                                    if (entry10 != null) {
                                                        id = R.id.detailsLayout;
                                                        LinearLayout detailsLayout = ViewBindings.findChildViewById(view, id);
                                                        if (detailsLayout != null) {
                                                            // Reaching this line means every lookup returned
                                                            // non-null; the root is cast to MaterialCardView, so
                                                            // binding a view with another root type throws
                                                            // ClassCastException.
                                                            return new CardDetailsBinding((MaterialCardView) view, entry1, button, entry2, entry3, entry4, entry5, entry6, entry7, labelView, entry8, entry9, entry10, detailsLayout);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Every failed branch falls through to here; the message carries the full resource name of
        // the first missing view, and no partial binding is returned.
        String missingId;
        missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
