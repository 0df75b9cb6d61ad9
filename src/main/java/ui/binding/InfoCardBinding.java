package ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;
import com.landeren.www.R;

public final class InfoCardBinding {
    private final LinearLayout root;
    public final TextView label1;
    public final TextView titleText;
    public final TextView value1;
    public final TextView label3;
    public final TextView label2;
    public final TextView label4;
    public final LinearLayout billingMarkerBillingLayout;
    public final LinearLayout billingMarkerDiscountLayout;
    public final LinearLayout billingMarkerRecalcLayout;
    public final LinearLayout billingMarkerPaymentLayout;
    public final LinearLayout billingMarkerSubsidyLayout;

    private InfoCardBinding(@NonNull LinearLayout root, @NonNull TextView label1, @NonNull TextView titleText, @NonNull TextView value1, @NonNull TextView label3, @NonNull TextView label2, @NonNull TextView label4, @NonNull LinearLayout billingMarkerBillingLayout, @NonNull LinearLayout billingMarkerDiscountLayout, @NonNull LinearLayout billingMarkerRecalcLayout, @NonNull LinearLayout billingMarkerPaymentLayout, @NonNull LinearLayout billingMarkerSubsidyLayout) {
        this.root = root;
        this.label1 = label1;
        this.titleText = titleText;
        this.value1 = value1;
        this.label3 = label3;
        this.label2 = label2;
        this.label4 = label4;
        this.billingMarkerBillingLayout = billingMarkerBillingLayout;
        this.billingMarkerDiscountLayout = billingMarkerDiscountLayout;
        this.billingMarkerRecalcLayout = billingMarkerRecalcLayout;
        this.billingMarkerPaymentLayout = billingMarkerPaymentLayout;
        this.billingMarkerSubsidyLayout = billingMarkerSubsidyLayout;
    }

    @NonNull
    public static InfoCardBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.billingMarkerTitle;
            TextView label1 = ViewBindings.findChildViewById(rootView, id);
            if (label1 == null) {
                break missingId;
            }
            id = R.id.billingMarkerBilling;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }
            id = R.id.billingMarkerDiscount;
            TextView value1 = ViewBindings.findChildViewById(rootView, id);
            if (value1 == null) {
                break missingId;
            }
            id = R.id.billingMarkerRecalc;
            TextView label3 = ViewBindings.findChildViewById(rootView, id);
            if (label3 == null) {
                break missingId;
            }
            id = R.id.billingMarkerPayment;
            TextView label2 = ViewBindings.findChildViewById(rootView, id);
            if (label2 == null) {
                break missingId;
            }
            id = R.id.billingMarkerSubsidy;
            TextView label4 = ViewBindings.findChildViewById(rootView, id);
            if (label4 == null) {
                break missingId;
            }
            id = R.id.billingMarkerBillingLayout;
            LinearLayout billingMarkerBillingLayout = ViewBindings.findChildViewById(rootView, id);
            if (billingMarkerBillingLayout == null) {
                break missingId;
            }
            id = R.id.billingMarkerDiscountLayout;
            LinearLayout billingMarkerDiscountLayout = ViewBindings.findChildViewById(rootView, id);
            if (billingMarkerDiscountLayout == null) {
                break missingId;
            }
            id = R.id.billingMarkerRecalcLayout;
            LinearLayout billingMarkerRecalcLayout = ViewBindings.findChildViewById(rootView, id);
            if (billingMarkerRecalcLayout == null) {
                break missingId;
            }
            id = R.id.billingMarkerPaymentLayout;
            LinearLayout billingMarkerPaymentLayout = ViewBindings.findChildViewById(rootView, id);
            if (billingMarkerPaymentLayout == null) {
                break missingId;
            }
            id = R.id.billingMarkerSubsidyLayout;
            LinearLayout billingMarkerSubsidyLayout = ViewBindings.findChildViewById(rootView, id);
            if (billingMarkerSubsidyLayout == null) {
                break missingId;
            }
            return new InfoCardBinding((LinearLayout) rootView, label1, titleText, value1, label3, label2, label4, billingMarkerBillingLayout, billingMarkerDiscountLayout, billingMarkerRecalcLayout, billingMarkerPaymentLayout, billingMarkerSubsidyLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
