/*
 * Binds the settings_form layout to typed references: six text inputs, a confirm button, a
 * checkbox, a text view, a progress bar, a scroll view and an inner LinearLayout. Either inflate
 * overload builds the view from its resource and passes it to bind. bind looks up the twelve
 * required children by ID in a fixed order and stores them with the root in an immutable holder.
 * The first child that is absent ends binding with an exception carrying that child's resource
 * name. Callers reach the views through the public fields, and reach the root through getRoot.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import com.landeren.www.R;

public final class SettingsFormBinding {
    /**
     * The layout root, returned by getRoot. bind casts the root view to LinearLayout, so the
     * layout's top element must be of that type.
     */
    private final LinearLayout rootView;

    public final Button confirmButton;

    public final LinearLayout container;

    public final TextInputEditText firstInput;

    public final TextInputEditText secondInput;

    public final ScrollView scrollView;

    public final TextInputEditText thirdInput;

    public final CheckBox checkBox;

    public final TextView textView;

    public final TextInputEditText fourthInput;

    public final TextInputEditText fifthInput;

    public final TextInputEditText sixthInput;

    public final ProgressBar progressBar;

    private SettingsFormBinding(@NonNull LinearLayout rootView, @NonNull Button confirmButton,
            @NonNull LinearLayout container, @NonNull TextInputEditText firstInput,
            @NonNull TextInputEditText secondInput, @NonNull ScrollView scrollView,
            @NonNull TextInputEditText thirdInput, @NonNull CheckBox checkBox, @NonNull TextView textView,
            @NonNull TextInputEditText fourthInput, @NonNull TextInputEditText fifthInput,
            @NonNull TextInputEditText sixthInput, @NonNull ProgressBar progressBar) {
        this.rootView = rootView;
        this.confirmButton = confirmButton;
        this.container = container;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.scrollView = scrollView;
        this.thirdInput = thirdInput;
        this.checkBox = checkBox;
        this.textView = textView;
        this.fourthInput = fourthInput;
        this.fifthInput = fifthInput;
        this.sixthInput = sixthInput;
        this.progressBar = progressBar;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SettingsFormBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent: no layout params are taken from a container, and nothing is
        // attached. The caller must place the returned root itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SettingsFormBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // false keeps the inflater from attaching the view while it still uses the parent for
        // layout params. addView then attaches only when attachToParent is true, and that path
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.settings_form, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SettingsFormBinding bind(@NonNull View rootView) {
        int id;
        // Every lookup writes its ID to id before searching. A break therefore leaves id naming
        // the first child that could not be found, and later children are not searched.
        missingId: {
            id = R.id.settingsConfirmButton;
            Button confirmButton = ViewBindings.findChildViewById(rootView, id);
            if (confirmButton == null) {
                break missingId;
            }

            id = R.id.settingsContainer;
            LinearLayout container = ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }

            id = R.id.settingsFirstInput;
            TextInputEditText firstInput = ViewBindings.findChildViewById(rootView, id);
            if (firstInput == null) {
                break missingId;
            }

            id = R.id.settingsSecondInput;
            TextInputEditText secondInput = ViewBindings.findChildViewById(rootView, id);
            if (secondInput == null) {
                break missingId;
            }

            id = R.id.settingsScrollView;
            // Views nested inside the scroll view are still found by the following lookups,
            // because findChildViewById searches the full subtree under each direct child of the
            // root.
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.settingsThirdInput;
            TextInputEditText thirdInput = ViewBindings.findChildViewById(rootView, id);
            if (thirdInput == null) {
                break missingId;
            }

            id = R.id.settingsCheckBox;
            // The lookup's type comes from this variable. A view at this ID that is not a CheckBox
            // throws ClassCastException instead of returning null.
            CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
            if (checkBox == null) {
                break missingId;
            }

            id = R.id.settingsTextView;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            id = R.id.settingsFourthInput;
            TextInputEditText fourthInput = ViewBindings.findChildViewById(rootView, id);
            if (fourthInput == null) {
                break missingId;
            }

            id = R.id.settingsFifthInput;
            TextInputEditText fifthInput = ViewBindings.findChildViewById(rootView, id);
            if (fifthInput == null) {
                break missingId;
            }

            id = R.id.settingsSixthInput;
            TextInputEditText sixthInput = ViewBindings.findChildViewById(rootView, id);
            if (sixthInput == null) {
                break missingId;
            }

            id = R.id.settingsProgressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            // Reached only when all twelve lookups succeed. The arguments follow the constructor's
            // order, which matches the order of the lookups.
            return new SettingsFormBinding((LinearLayout) rootView, confirmButton, container, firstInput, secondInput,
                    scrollView, thirdInput, checkBox, textView, fourthInput, fifthInput, sixthInput, progressBar);
        }
        // For example, if the sixth input is missing, the five inputs and other children before it
        // are found, and the message ends in id/settingsSixthInput.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
