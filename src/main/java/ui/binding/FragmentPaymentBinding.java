/*
 * Binds the fragment_payment layout to typed fields: a form frame, a scroll view, three text
 * views, four CardEntry fields, a container, a button, a WebView and a progress bar. inflate
 * creates the view with the given parent for layout params, attaches it only when asked, and
 * passes the root to bind. bind looks up the thirteen children one by one in a fixed order and
 * stops at the first absent one with a NullPointerException carrying that ID's resource name.
 * Otherwise it casts the root to FrameLayout and builds the binding.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import com.landeren.www.CardEntry;
import com.landeren.www.R;

public final class FragmentPaymentBinding {
    private final FrameLayout root;
    public final FrameLayout platonForm;
    /**
     * Many field names differ from their IDs, so searching by field name will not find the ID:
     * loadingView is found by payScroll, saldoEntry by paySaldo, fieldsContainer by payFields and
     * result by payResult.
     */
    public final ScrollView loadingView;
    public final TextView intro;
    public final CardEntry saldoEntry;
    public final LinearLayout fieldsContainer;
    public final CardEntry sumEntry;
    public final CardEntry commissionEntry;
    public final CardEntry totalEntry;
    public final Button payButton;
    public final TextView fullText;
    public final WebView webView;
    public final TextView result;
    public final ProgressBar platonProgress;

    private FragmentPaymentBinding(@NonNull FrameLayout root, @NonNull FrameLayout platonForm, @NonNull ScrollView loadingView, @NonNull TextView intro, @NonNull CardEntry saldoEntry, @NonNull LinearLayout fieldsContainer, @NonNull CardEntry sumEntry, @NonNull CardEntry commissionEntry, @NonNull CardEntry totalEntry, @NonNull Button payButton, @NonNull TextView fullText, @NonNull WebView webView, @NonNull TextView result, @NonNull ProgressBar platonProgress) {
        this.root = root;
        this.platonForm = platonForm;
        this.loadingView = loadingView;
        this.intro = intro;
        this.saldoEntry = saldoEntry;
        this.fieldsContainer = fieldsContainer;
        this.sumEntry = sumEntry;
        this.commissionEntry = commissionEntry;
        this.totalEntry = totalEntry;
        this.payButton = payButton;
        this.fullText = fullText;
        this.webView = webView;
        this.result = result;
        this.platonProgress = platonProgress;
    }

    @NonNull
    public FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static FragmentPaymentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent, which may be null, only provides layout params here, and this call does not
        // add the view to it.
        View root = inflater.inflate(R.layout.fragment_payment, parent, false);
        // A true attachToParent with a null parent fails with NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentPaymentBinding bind(@NonNull View rootView) {
        // After a break, id still holds the lookup that failed, and that ID picks the name in the
        // message.
        int id;
        missingId: {
            id = R.id.platonForm;
            FrameLayout platonForm = ViewBindings.findChildViewById(rootView, id);
            if (platonForm == null) {
                break missingId;
            }
            id = R.id.payScroll;
            ScrollView loadingView = ViewBindings.findChildViewById(rootView, id);
            if (loadingView == null) {
                break missingId;
            }
            id = R.id.payIntro;
            TextView intro = ViewBindings.findChildViewById(rootView, id);
            if (intro == null) {
                break missingId;
            }
            id = R.id.paySaldo;
            // findChildViewById is generic, so assigning to CardEntry adds a cast. A view of
            // another class under this ID fails with ClassCastException here rather than at a
            // later use.
            CardEntry saldoEntry = ViewBindings.findChildViewById(rootView, id);
            if (saldoEntry == null) {
                break missingId;
            }
            id = R.id.payFields;
            LinearLayout fieldsContainer = ViewBindings.findChildViewById(rootView, id);
            if (fieldsContainer == null) {
                break missingId;
            }
            id = R.id.paySum;
            CardEntry sumEntry = ViewBindings.findChildViewById(rootView, id);
            if (sumEntry == null) {
                break missingId;
            }
            id = R.id.payCommission;
            CardEntry commissionEntry = ViewBindings.findChildViewById(rootView, id);
            if (commissionEntry == null) {
                break missingId;
            }
            id = R.id.payTotal;
            CardEntry totalEntry = ViewBindings.findChildViewById(rootView, id);
            if (totalEntry == null) {
                break missingId;
            }
            id = R.id.payButton;
            Button payButton = ViewBindings.findChildViewById(rootView, id);
            if (payButton == null) {
                break missingId;
            }
            id = R.id.payFullText;
            TextView fullText = ViewBindings.findChildViewById(rootView, id);
            if (fullText == null) {
                break missingId;
            }
            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }
            id = R.id.payResult;
            TextView result = ViewBindings.findChildViewById(rootView, id);
            if (result == null) {
                break missingId;
            }
            id = R.id.platonProgress;
            ProgressBar platonProgress = ViewBindings.findChildViewById(rootView, id);
            if (platonProgress == null) {
                break missingId;
            }
            // Reached only after all thirteen lookups succeed; a root that is not a FrameLayout
            // still throws ClassCastException here.
            return new FragmentPaymentBinding((FrameLayout) rootView, platonForm, loadingView, intro, saldoEntry, fieldsContainer, sumEntry, commissionEntry, totalEntry, payButton, fullText, webView, result, platonProgress);
        }
        // For example, if payCommission is missing, the lookups for payTotal and later IDs never
        // run, and the message names payCommission's resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
