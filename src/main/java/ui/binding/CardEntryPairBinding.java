/*
 * Binds a MaterialCardView root holding two CardEntry children, pairEntryOne and pairEntryTwo,
 * from a view the caller has already inflated.
 */
package ui.binding;

import android.view.View;

import androidx.viewbinding.ViewBindings;

import com.landeren.www.CardEntry;
import com.google.android.material.card.MaterialCardView;

import com.landeren.www.R;

public final class CardEntryPairBinding {
    public final CardEntry entryOne;
    public final CardEntry entryTwo;
    private final MaterialCardView rootView;
    
    private CardEntryPairBinding(MaterialCardView rootView, CardEntry entryOne, CardEntry entryTwo) {
        this.rootView = rootView;
        this.entryOne = entryOne;
        this.entryTwo = entryTwo;
    }
    
    public static CardEntryPairBinding bind(View view) {
        // id tracks the lookup in progress, so if pairEntryOne is found but pairEntryTwo is not,
        // the exception below names pairEntryTwo; if the first is absent, the second is never
        // searched.
        int id;
        id = R.id.pairEntryOne;
        CardEntry entryOne = ViewBindings.findChildViewById(view, id);
        if (entryOne != null) {
            id = R.id.pairEntryTwo;
            CardEntry entryTwo = ViewBindings.findChildViewById(view, id);
            if (entryTwo != null) {
                // The cast requires the bound view to be a MaterialCardView.
                return new CardEntryPairBinding((MaterialCardView) view, entryOne, entryTwo);
            }
        }
        String missingId;
        missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
