/*
 * Binds an already inflated view tree, holding three text views and two layouts, to typed fields.
 * bind checks the five children in a fixed order and stops at the first absent one with a
 * NullPointerException that names its resource. Only when all five are found does it cast the root
 * to LinearLayout and build the binding. No inflate method exists here, so the view passed in must
 * already be inflated.
 */
package ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;
import com.landeren.www.R;

public final class CardRowsBinding {
    private final LinearLayout root;
    public final TextView cubesMarkerTitle;
    public final TextView cubesMarkerCubes;
    public final TextView cubesMarkerDiscount;
    public final LinearLayout volumeMarkerCubeLayout;
    public final LinearLayout volumeMarkerDiscountLayout;

    private CardRowsBinding(@NonNull LinearLayout root, @NonNull TextView cubesMarkerTitle, @NonNull TextView cubesMarkerCubes, @NonNull TextView cubesMarkerDiscount, @NonNull LinearLayout volumeMarkerCubeLayout, @NonNull LinearLayout volumeMarkerDiscountLayout) {
        this.root = root;
        this.cubesMarkerTitle = cubesMarkerTitle;
        this.cubesMarkerCubes = cubesMarkerCubes;
        this.cubesMarkerDiscount = cubesMarkerDiscount;
        this.volumeMarkerCubeLayout = volumeMarkerCubeLayout;
        this.volumeMarkerDiscountLayout = volumeMarkerDiscountLayout;
    }

    @NonNull
    public static CardRowsBinding bind(@NonNull View rootView) {
        // Holds the ID of the lookup in progress, so the message after a break names the view that
        // was not found.
        int id;
        missingId: {
            id = R.id.cubesMarkerTitle;
            TextView cubesMarkerTitle = ViewBindings.findChildViewById(rootView, id);
            // A null means no view with this ID was found under rootView, and the remaining
            // lookups are skipped.
            if (cubesMarkerTitle == null) {
                break missingId;
            }
            id = R.id.cubesMarkerCubes;
            TextView cubesMarkerCubes = ViewBindings.findChildViewById(rootView, id);
            if (cubesMarkerCubes == null) {
                break missingId;
            }
            id = R.id.cubesMarkerDiscount;
            TextView cubesMarkerDiscount = ViewBindings.findChildViewById(rootView, id);
            if (cubesMarkerDiscount == null) {
                break missingId;
            }
            id = R.id.volumeMarkerCubeLayout;
            LinearLayout volumeMarkerCubeLayout = ViewBindings.findChildViewById(rootView, id);
            if (volumeMarkerCubeLayout == null) {
                break missingId;
            }
            id = R.id.volumeMarkerDiscountLayout;
            LinearLayout volumeMarkerDiscountLayout = ViewBindings.findChildViewById(rootView, id);
            if (volumeMarkerDiscountLayout == null) {
                break missingId;
            }
            // The root cast comes last, so a root of another type throws ClassCastException even
            // when every child was found.
            return new CardRowsBinding((LinearLayout) rootView, cubesMarkerTitle, cubesMarkerCubes, cubesMarkerDiscount, volumeMarkerCubeLayout, volumeMarkerDiscountLayout);
        }
        // For example, when only volumeMarkerDiscountLayout is absent, all four earlier lookups
        // pass and the message ends with that ID's resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
