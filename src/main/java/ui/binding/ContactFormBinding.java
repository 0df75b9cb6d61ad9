/*
 * Binds the contact_form layout to typed references. inflate builds the layout from its resource;
 * the single-argument overload inflates with no parent. bind then finds ten required children by
 * ID: two text inputs, two buttons, a scroll container, a status text, a progress bar and three
 * section layouts. They are stored with the root in an immutable holder. The lookups run in a
 * fixed order, and the first missing child ends binding with an exception naming it. Callers reach
 * every view through the public fields, or through getRoot for the root.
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

public final class ContactFormBinding {
    /**
     * The LinearLayout that bind receives as its root. It is kept private and returned by getRoot,
     * for example to hand to setContentView or to add to a container.
     */
    private final LinearLayout root;

    @NonNull
    public final TextInputEditText nameInput;

    @NonNull
    public final TextInputEditText phoneInput;

    @NonNull
    public final Button sendButton;

    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final Button cancelButton;

    @NonNull
    public final LinearLayout firstSection;

    @NonNull
    public final LinearLayout secondSection;

    @NonNull
    public final LinearLayout thirdSection;

    private ContactFormBinding(@NonNull LinearLayout root, @NonNull TextInputEditText nameInput,
            @NonNull TextInputEditText phoneInput, @NonNull Button sendButton, @NonNull ScrollView scrollView,
            @NonNull TextView statusText, @NonNull ProgressBar progressBar, @NonNull Button cancelButton,
            @NonNull LinearLayout firstSection, @NonNull LinearLayout secondSection,
            @NonNull LinearLayout thirdSection) {
        this.root = root;
        this.nameInput = nameInput;
        this.phoneInput = phoneInput;
        this.sendButton = sendButton;
        this.scrollView = scrollView;
        this.statusText = statusText;
        this.progressBar = progressBar;
        this.cancelButton = cancelButton;
        this.firstSection = firstSection;
        this.secondSection = secondSection;
        this.thirdSection = thirdSection;
    }

    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static ContactFormBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the inflater has no container to derive layout params from, and nothing
        // is attached. The caller must place the returned root somewhere itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ContactFormBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflation never attaches the view directly. Attaching happens only through the explicit
        // addView call, which assumes a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.contact_form, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ContactFormBinding bind(@NonNull View rootView) {
        int id;
        // Each step records its ID in id before searching, so breaking out of this block leaves id
        // naming the child that was not found.
        missingId: {
            id = R.id.contactNameInput;
            TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
            if (nameInput == null) {
                break missingId;
            }

            id = R.id.contactPhoneInput;
            TextInputEditText phoneInput = ViewBindings.findChildViewById(rootView, id);
            if (phoneInput == null) {
                break missingId;
            }

            id = R.id.contactSendButton;
            Button sendButton = ViewBindings.findChildViewById(rootView, id);
            if (sendButton == null) {
                break missingId;
            }

            id = R.id.contactScrollView;
            // findChildViewById searches each direct child's subtree, so views nested inside the
            // scroll view or the sections are still found, wherever they sit below the root. The
            // root itself is not matched by these lookups.
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.contactStatusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.contactProgressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.contactCancelButton;
            Button cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.contactFirstSection;
            LinearLayout firstSection = ViewBindings.findChildViewById(rootView, id);
            if (firstSection == null) {
                break missingId;
            }

            id = R.id.contactSecondSection;
            LinearLayout secondSection = ViewBindings.findChildViewById(rootView, id);
            if (secondSection == null) {
                break missingId;
            }

            id = R.id.contactThirdSection;
            LinearLayout thirdSection = ViewBindings.findChildViewById(rootView, id);
            if (thirdSection == null) {
                break missingId;
            }

            // Reached only when all ten lookups succeed. The root is cast to LinearLayout, and a
            // different root type throws ClassCastException here.
            return new ContactFormBinding((LinearLayout) rootView, nameInput, phoneInput, sendButton, scrollView,
                    statusText, progressBar, cancelButton, firstSection, secondSection, thirdSection);
        }
        // For example, a layout without the cancel button yields a message ending in
        // id/contactCancelButton.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
