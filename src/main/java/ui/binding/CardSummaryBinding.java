/*
 * Binds a summary card: a MaterialCardView root with three TextViews and three CardEntry views.
 * bind resolves the six children one after another and returns a binding only if none is null;
 * otherwise it throws naming the first absent view. Callers pass a view already inflated.
 */
package ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.landeren.www.CardEntry;
import com.google.android.material.card.MaterialCardView;

import com.landeren.www.R;

public final class CardSummaryBinding {
    public final TextView titleView;
    public final TextView subtitleView;
    public final CardEntry entryOne;
    public final CardEntry entryTwo;
    public final TextView infoView;
    public final CardEntry entryThree;
    private final MaterialCardView rootView;
    
    private CardSummaryBinding(MaterialCardView rootView, TextView titleView, TextView subtitleView, CardEntry entryOne, CardEntry entryTwo, TextView infoView, CardEntry entryThree) {
        this.rootView = rootView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.entryOne = entryOne;
        this.entryTwo = entryTwo;
        this.infoView = infoView;
        this.entryThree = entryThree;
    }
    
    public static CardSummaryBinding bind(View view) {
        // Lookup order is title, subtitle, entryOne, entryTwo, info, entryThree; id holds
        // whichever was tried last, so a layout lacking both summaryInfo and summaryEntryThree is
        // reported as missing summaryInfo.
        int id;
        id = R.id.summaryTitle;
        TextView titleView = ViewBindings.findChildViewById(view, id);
        if (titleView != null) {
            id = R.id.summarySubtitle;
            TextView subtitleView = ViewBindings.findChildViewById(view, id);
            if (subtitleView != null) {
                id = R.id.summaryEntryOne;
                CardEntry entryOne = ViewBindings.findChildViewById(view, id);
                if (entryOne != null) {
                    id = R.id.summaryEntryTwo;
                    CardEntry entryTwo = ViewBindings.findChildViewById(view, id);
                    if (entryTwo != null) {
                        id = R.id.summaryInfo;
                        TextView infoView = ViewBindings.findChildViewById(view, id);
                        if (infoView != null) {
                            id = R.id.summaryEntryThree;
                            CardEntry entryThree = ViewBindings.findChildViewById(view, id);
                            if (entryThree != null) {
                                // All six are non-null here; the cast makes a root other than
                                // MaterialCardView fail with ClassCastException.
                                return new CardSummaryBinding((MaterialCardView) view, titleView, subtitleView, entryOne, entryTwo, infoView, entryThree);
                            }
                        }
                    }
                }
            }
        }
        // Only reached after a null lookup, since the success path returns from inside the nested
        // checks.
        String missingId;
        missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
