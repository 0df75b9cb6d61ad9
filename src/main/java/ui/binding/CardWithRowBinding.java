/*
 * Binds a view tree with a title text and a content row to typed fields. bind finds both by ID,
 * title first, and throws a NullPointerException naming the first one that is absent. The root
 * must be a LinearLayout for the cast that builds the binding.
 */
package ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;
import com.landeren.www.R;

public final class CardWithRowBinding {
    private final LinearLayout root;
    public final TextView titleText;
    public final LinearLayout contentRow;

    private CardWithRowBinding(@NonNull LinearLayout root, @NonNull TextView titleText, @NonNull LinearLayout contentRow) {
        this.root = root;
        this.titleText = titleText;
        this.contentRow = contentRow;
    }

    @NonNull
    public static CardWithRowBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.cardWithRowTitle;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }
            id = R.id.cardWithRowContent;
            LinearLayout contentRow = ViewBindings.findChildViewById(rootView, id);
            if (contentRow == null) {
                break missingId;
            }
            return new CardWithRowBinding((LinearLayout) rootView, titleText, contentRow);
        }
        // When both views are absent, only cardWithRowTitle is named, because the lookup stops at
        // the first failure.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
