/*
 * Binds a card of three text views for a counter marker's date, reason and value inside a
 * LinearLayout root. bind looks each id up in that order and returns a new binding only when all
 * three exist. Otherwise it throws NullPointerException naming the first id that was missing; a
 * root that is not a LinearLayout fails the cast.
 */
package ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;
import com.landeren.www.R;

public final class ThreeTextCardBinding {
    private final LinearLayout root;
    public final TextView counterMarkerDate;
    public final TextView counterMarkerReason;
    public final TextView counterMarkerValue;

    private ThreeTextCardBinding(@NonNull LinearLayout root, @NonNull TextView counterMarkerDate, @NonNull TextView counterMarkerReason, @NonNull TextView counterMarkerValue) {
        this.root = root;
        this.counterMarkerDate = counterMarkerDate;
        this.counterMarkerReason = counterMarkerReason;
        this.counterMarkerValue = counterMarkerValue;
    }

    @NonNull
    public static ThreeTextCardBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup so that, when a break reaches the throw, it names
        // the view that failed.
        int id;
        missingId: {
            id = R.id.counterMarkerDate;
            TextView counterMarkerDate = ViewBindings.findChildViewById(rootView, id);
            if (counterMarkerDate == null) {
                break missingId;
            }
            id = R.id.counterMarkerReason;
            TextView counterMarkerReason = ViewBindings.findChildViewById(rootView, id);
            if (counterMarkerReason == null) {
                break missingId;
            }
            id = R.id.counterMarkerValue;
            TextView counterMarkerValue = ViewBindings.findChildViewById(rootView, id);
            if (counterMarkerValue == null) {
                break missingId;
            }
            return new ThreeTextCardBinding((LinearLayout) rootView, counterMarkerDate, counterMarkerReason, counterMarkerValue);
        }
        // Example: if counterMarkerReason is absent, counterMarkerValue is never looked up and the
        // message names counterMarkerReason.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
