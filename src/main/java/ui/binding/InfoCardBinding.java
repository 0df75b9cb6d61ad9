/*
 * Binds an already inflated view tree of billing marker rows to typed fields: a title, five value
 * texts, and five layouts with matching names. bind looks up all six text views first and then the
 * five layouts. It stops at the first absent ID with a NullPointerException naming its resource;
 * otherwise it casts the root to LinearLayout and builds the binding. No inflate method exists
 * here, so the view passed in must already be inflated.
 */
package ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;
import com.landeren.www.R;

public final class InfoCardBinding {
    private final LinearLayout root;
    public final TextView billingMarkerTitle;
    /**
     * Each value text has a layout field with the same stem plus Layout, for example
     * billingMarkerRecalc and billingMarkerRecalcLayout.
     */
    public final TextView billingMarkerBilling;
    public final TextView billingMarkerDiscount;
    public final TextView billingMarkerRecalc;
    public final TextView billingMarkerPayment;
    public final TextView billingMarkerSubsidy;
    public final LinearLayout billingMarkerBillingLayout;
    public final LinearLayout billingMarkerDiscountLayout;
    public final LinearLayout billingMarkerRecalcLayout;
    public final LinearLayout billingMarkerPaymentLayout;
    public final LinearLayout billingMarkerSubsidyLayout;

    /**
     * Private, so bind is the only way to get an instance, and every argument has been checked for
     * null there.
     */
    private InfoCardBinding(@NonNull LinearLayout root, @NonNull TextView billingMarkerTitle, @NonNull TextView billingMarkerBilling, @NonNull TextView billingMarkerDiscount, @NonNull TextView billingMarkerRecalc, @NonNull TextView billingMarkerPayment, @NonNull TextView billingMarkerSubsidy, @NonNull LinearLayout billingMarkerBillingLayout, @NonNull LinearLayout billingMarkerDiscountLayout, @NonNull LinearLayout billingMarkerRecalcLayout, @NonNull LinearLayout billingMarkerPaymentLayout, @NonNull LinearLayout billingMarkerSubsidyLayout) {
        this.root = root;
        this.billingMarkerTitle = billingMarkerTitle;
        this.billingMarkerBilling = billingMarkerBilling;
        this.billingMarkerDiscount = billingMarkerDiscount;
        this.billingMarkerRecalc = billingMarkerRecalc;
        this.billingMarkerPayment = billingMarkerPayment;
        this.billingMarkerSubsidy = billingMarkerSubsidy;
        this.billingMarkerBillingLayout = billingMarkerBillingLayout;
        this.billingMarkerDiscountLayout = billingMarkerDiscountLayout;
        this.billingMarkerRecalcLayout = billingMarkerRecalcLayout;
        this.billingMarkerPaymentLayout = billingMarkerPaymentLayout;
        this.billingMarkerSubsidyLayout = billingMarkerSubsidyLayout;
    }

    @NonNull
    public static InfoCardBinding bind(@NonNull View rootView) {
        // Tracks the ID being looked up, so the thrown message can name it.
        int id;
        missingId: {
            // Text views are checked before layouts, so if billingMarkerSubsidy and
            // billingMarkerBillingLayout are both absent, the subsidy text is the one reported.
            id = R.id.billingMarkerTitle;
            TextView billingMarkerTitle = ViewBindings.findChildViewById(rootView, id);
            if (billingMarkerTitle == null) {
                break missingId;
            }
            id = R.id.billingMarkerBilling;
            TextView billingMarkerBilling = ViewBindings.findChildViewById(rootView, id);
            if (billingMarkerBilling == null) {
                break missingId;
            }
            id = R.id.billingMarkerDiscount;
            TextView billingMarkerDiscount = ViewBindings.findChildViewById(rootView, id);
            if (billingMarkerDiscount == null) {
                break missingId;
            }
            id = R.id.billingMarkerRecalc;
            TextView billingMarkerRecalc = ViewBindings.findChildViewById(rootView, id);
            if (billingMarkerRecalc == null) {
                break missingId;
            }
            id = R.id.billingMarkerPayment;
            TextView billingMarkerPayment = ViewBindings.findChildViewById(rootView, id);
            if (billingMarkerPayment == null) {
                break missingId;
            }
            id = R.id.billingMarkerSubsidy;
            TextView billingMarkerSubsidy = ViewBindings.findChildViewById(rootView, id);
            if (billingMarkerSubsidy == null) {
                break missingId;
            }
            // Layout lookups start only after all six text views have been found.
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
            // The cast runs after all eleven lookups, so a root of another type throws
            // ClassCastException rather than the missing-view error.
            return new InfoCardBinding((LinearLayout) rootView, billingMarkerTitle, billingMarkerBilling, billingMarkerDiscount, billingMarkerRecalc, billingMarkerPayment, billingMarkerSubsidy, billingMarkerBillingLayout, billingMarkerDiscountLayout, billingMarkerRecalcLayout, billingMarkerPaymentLayout, billingMarkerSubsidyLayout);
        }
        // getResourceName turns the numeric ID into its package, type and entry name, so the
        // message shows the ID's name rather than a number.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here, instead of returning a binding with a null field, means code that reads
        // any public field never sees null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
