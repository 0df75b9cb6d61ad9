package ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;
import com.landeren.www.R;

public final class CardRowsBinding {
    private final LinearLayout root;
    public final TextView value1;
    public final TextView titleText;
    public final TextView value2;
    public final LinearLayout volumeMarkerCubeLayout;
    public final LinearLayout volumeMarkerDiscountLayout;

    private CardRowsBinding(@NonNull LinearLayout root, @NonNull TextView value1, @NonNull TextView titleText, @NonNull TextView value2, @NonNull LinearLayout volumeMarkerCubeLayout, @NonNull LinearLayout volumeMarkerDiscountLayout) {
        this.root = root;
        this.value1 = value1;
        this.titleText = titleText;
        this.value2 = value2;
        this.volumeMarkerCubeLayout = volumeMarkerCubeLayout;
        this.volumeMarkerDiscountLayout = volumeMarkerDiscountLayout;
    }

    @NonNull
    public static CardRowsBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.cubesMarkerTitle;
            TextView value1 = ViewBindings.findChildViewById(rootView, id);
            if (value1 == null) {
                break missingId;
            }
            id = R.id.cubesMarkerCubes;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }
            id = R.id.cubesMarkerDiscount;
            TextView value2 = ViewBindings.findChildViewById(rootView, id);
            if (value2 == null) {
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
            return new CardRowsBinding((LinearLayout) rootView, value1, titleText, value2, volumeMarkerCubeLayout, volumeMarkerDiscountLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
