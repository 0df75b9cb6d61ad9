/*
 * Holds typed references to the views of one inflated layout: the inflate overloads build the view
 * tree and pass its root to bind, which looks up nine required children by ID and hands them, with
 * the root, to the private constructor. Every field is final and is set once at construction, so a
 * binding always refers to one view tree. Adding or removing a view means changing the field list,
 * the constructor and the lookups in bind together.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import com.landeren.www.R;

public final class FormBinding {
    /**
     * Kept private and returned by getRoot; it is the very view passed to bind, cast to
     * LinearLayout.
     */
    private final LinearLayout root;

    public final TextInputEditText editText;

    public final LinearLayout container;

    public final Button actionButton;

    public final TextView titleView;

    public final TextView subtitleView;

    public final ScrollView scrollView;

    public final ProgressBar progressBar;

    public final TextInputEditText secondEditText;

    public final Button submitButton;

    private FormBinding(
            @NonNull LinearLayout root,
            @NonNull TextInputEditText editText,
            @NonNull LinearLayout container,
            @NonNull Button actionButton,
            @NonNull TextView titleView,
            @NonNull TextView subtitleView,
            @NonNull ScrollView scrollView,
            @NonNull ProgressBar progressBar,
            @NonNull TextInputEditText secondEditText,
            @NonNull Button submitButton
    ) {
        this.root = root;
        this.editText = editText;
        this.container = container;
        this.actionButton = actionButton;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.scrollView = scrollView;
        this.progressBar = progressBar;
        this.secondEditText = secondEditText;
        this.submitButton = submitButton;
    }

    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static FormBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the layout parameters the root declares are not turned into
        // a parent's LayoutParams.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FormBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false even when attaching, because inflate would otherwise return
        // parent instead of the layout's root, and bind needs the layout's root. Passing parent
        // still lets the root get matching layout parameters.
        View root = inflater.inflate(R.layout.form, parent, false);
        if (attachToParent) {
            // Attaching needs a non-null parent: with attachToParent true and parent null, this
            // call throws NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FormBinding bind(@NonNull View rootView) {
        // Set before each lookup, so after a break it holds the ID that was not found.
        int id;
        // Each failed lookup breaks out of this block and skips the return below. Lookups run in
        // field order, so when several views are absent only the first in that order is reported.
        // For example, with both formContainer and formTitle missing, the message names
        // formContainer.
        missingId: {
            id = R.id.formEditText;
            // findChildViewById searches the descendants of rootView, not rootView itself, and
            // gives null when none has this ID.
            TextInputEditText editText = ViewBindings.findChildViewById(rootView, id);
            if (editText == null) {
                break missingId;
            }

            id = R.id.formContainer;
            LinearLayout container = ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }

            id = R.id.formActionButton;
            Button actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = R.id.formTitle;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.formSubtitle;
            TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            id = R.id.formScrollView;
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.formProgressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.formSecondEditText;
            TextInputEditText secondEditText = ViewBindings.findChildViewById(rootView, id);
            if (secondEditText == null) {
                break missingId;
            }

            id = R.id.formSubmitButton;
            Button submitButton = ViewBindings.findChildViewById(rootView, id);
            if (submitButton == null) {
                break missingId;
            }

            // Requires the inflated root to be a LinearLayout. Any other root type fails here with
            // ClassCastException, and only after all nine lookups have succeeded.
            return new FormBinding((LinearLayout) rootView, editText, container, actionButton, titleView,
                    subtitleView, scrollView, progressBar, secondEditText, submitButton);
        }
        // Reached only through a break. getResourceName gives the package:type/entry form, so the
        // message shows the ID's name rather than its number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
