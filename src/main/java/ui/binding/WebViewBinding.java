/*
 * Binds the payment web layout: a FrameLayout root holding a form area, a scroll view with intro
 * text, a balances container, a digits-only amount field and pay button, a full-text view, a
 * WebView, a status text and a progress bar. inflate builds it against an optional parent and
 * attaches it only on request, then calls bind. bind looks up the ten children in a fixed order
 * and throws NullPointerException naming the first id that is absent. Several fields are named
 * differently from their ids, as noted where they are bound.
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
import com.landeren.www.DigitsOnlyTextInputEditText;
import com.landeren.www.R;

public final class WebViewBinding {
    private final FrameLayout root;
    public final FrameLayout portmoneForm;
    public final ScrollView scrollView;
    public final TextView subtitleText;
    public final LinearLayout container;
    /**
     * The view with id webAmount must be a DigitsOnlyTextInputEditText or a subclass; the generic
     * lookup result is cast on assignment, so a plain edit text fails with ClassCastException.
     */
    public final DigitsOnlyTextInputEditText inputField;
    public final Button actionButton;
    public final TextView titleText;
    public final WebView webView;
    public final TextView statusText;
    public final ProgressBar portmoneProgress;

    private WebViewBinding(@NonNull FrameLayout root, @NonNull FrameLayout portmoneForm, @NonNull ScrollView scrollView, @NonNull TextView subtitleText, @NonNull LinearLayout container, @NonNull DigitsOnlyTextInputEditText inputField, @NonNull Button actionButton, @NonNull TextView titleText, @NonNull WebView webView, @NonNull TextView statusText, @NonNull ProgressBar portmoneProgress) {
        this.root = root;
        this.portmoneForm = portmoneForm;
        this.scrollView = scrollView;
        this.subtitleText = subtitleText;
        this.container = container;
        this.inputField = inputField;
        this.actionButton = actionButton;
        this.titleText = titleText;
        this.webView = webView;
        this.statusText = statusText;
        this.portmoneProgress = portmoneProgress;
    }

    @NonNull
    public FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static WebViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating against parent gives the root LayoutParams for that parent, while attachToRoot
        // false makes inflate return the layout root, which bind needs.
        View root = inflater.inflate(R.layout.payment_web, parent, false);
        if (attachToParent) {
            // A null parent with attachToParent true throws NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WebViewBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.portmoneForm;
            FrameLayout portmoneForm = ViewBindings.findChildViewById(rootView, id);
            if (portmoneForm == null) {
                break missingId;
            }
            id = R.id.webScroll;
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }
            // subtitleText is bound from the id webIntro.
            id = R.id.webIntro;
            TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }
            // container is bound from the id webBalances.
            id = R.id.webBalances;
            LinearLayout container = ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }
            // inputField is bound from the id webAmount.
            id = R.id.webAmount;
            DigitsOnlyTextInputEditText inputField = ViewBindings.findChildViewById(rootView, id);
            if (inputField == null) {
                break missingId;
            }
            // actionButton is bound from the id webPay.
            id = R.id.webPay;
            Button actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }
            // titleText is bound from the id webFullText, not from an id with title in its name.
            id = R.id.webFullText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }
            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }
            // statusText is bound from the id webStatus.
            id = R.id.webStatus;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }
            id = R.id.portmoneProgress;
            ProgressBar portmoneProgress = ViewBindings.findChildViewById(rootView, id);
            if (portmoneProgress == null) {
                break missingId;
            }
            // None of the lookups above check the root's own type; this cast is where a
            // non-FrameLayout root fails.
            return new WebViewBinding((FrameLayout) rootView, portmoneForm, scrollView, subtitleText, container, inputField, actionButton, titleText, webView, statusText, portmoneProgress);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
