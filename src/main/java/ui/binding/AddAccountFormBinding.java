/*
 * Binds the add_account_form layout to typed fields. inflate builds the layout without a parent
 * and passes its root to bind. bind finds the five required children by ID in a fixed order and
 * builds the binding only when all are present. The first missing child ends the lookup and is
 * reported by resource name in a NullPointerException, so a built binding has no null field.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.textfield.TextInputEditText;
import com.landeren.www.R;

public final class AddAccountFormBinding {
    private final LinearLayout root;
    public final ProgressBar progressBar;
    public final ScrollView scrollView;
    public final TextInputEditText inputField;
    public final TextInputEditText secondInput;
    public final Button submitButton;

    private AddAccountFormBinding(@NonNull LinearLayout root, @NonNull ProgressBar progressBar, @NonNull ScrollView scrollView, @NonNull TextInputEditText inputField, @NonNull TextInputEditText secondInput, @NonNull Button submitButton) {
        this.root = root;
        this.progressBar = progressBar;
        this.scrollView = scrollView;
        this.inputField = inputField;
        this.secondInput = secondInput;
        this.submitButton = submitButton;
    }

    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static AddAccountFormBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the layout_ attributes of the root tag get no layout params and the
        // view is not attached, so the caller must add it.
        return bind(inflater.inflate(R.layout.add_account_form, null, false));
    }

    @NonNull
    public static AddAccountFormBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block, so after a break it still holds the ID that was not
        // found.
        int id;
        missingId: {
            id = R.id.accountProgress;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            // A null here skips every later lookup, so when several views are absent only the
            // first, accountProgress onward, is reported.
            if (progressBar == null) {
                break missingId;
            }
            id = R.id.accountScroll;
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }
            id = R.id.accountNumber;
            TextInputEditText inputField = ViewBindings.findChildViewById(rootView, id);
            if (inputField == null) {
                break missingId;
            }
            id = R.id.accountName;
            TextInputEditText secondInput = ViewBindings.findChildViewById(rootView, id);
            if (secondInput == null) {
                break missingId;
            }
            id = R.id.accountSubmit;
            Button submitButton = ViewBindings.findChildViewById(rootView, id);
            if (submitButton == null) {
                break missingId;
            }
            // The root is cast only after every lookup passes, so a root that is not a
            // LinearLayout throws ClassCastException here instead of the missing-view error.
            return new AddAccountFormBinding((LinearLayout) rootView, progressBar, scrollView, inputField, secondInput, submitButton);
        }
        // getResourceName turns the numeric ID into its package, type and entry name, so the
        // message names the view rather than a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
