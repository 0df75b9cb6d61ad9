/*
 * Binds the card_picker layout to typed references. inflate builds the view from its resource, and
 * bind gathers six required children into one immutable holder whose public fields callers then
 * use directly: three CardEntry views, an inner LinearLayout, a digits-only amount field and a
 * DatePicker. bind checks the children in declaration order and stops at the first absent one with
 * an exception naming its resource ID. Nothing is cached: each bind call repeats the lookups on
 * the view it is given.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.landeren.www.CardEntry;
import com.landeren.www.DigitsOnlyTextInputEditText;

import com.landeren.www.R;

public final class CardPickerBinding {
    /**
     * The layout root, exposed only through getRoot. It must be a LinearLayout because bind casts
     * the root view to that type.
     */
    private final LinearLayout root;

    @NonNull
    public final CardEntry firstCard;

    @NonNull
    public final LinearLayout container;

    @NonNull
    public final CardEntry secondCard;

    @NonNull
    public final DigitsOnlyTextInputEditText amountInput;

    @NonNull
    public final DatePicker datePicker;

    @NonNull
    public final CardEntry thirdCard;

    private CardPickerBinding(@NonNull LinearLayout root, @NonNull CardEntry firstCard,
            @NonNull LinearLayout container, @NonNull CardEntry secondCard,
            @NonNull DigitsOnlyTextInputEditText amountInput, @NonNull DatePicker datePicker,
            @NonNull CardEntry thirdCard) {
        this.root = root;
        this.firstCard = firstCard;
        this.container = container;
        this.secondCard = secondCard;
        this.amountInput = amountInput;
        this.datePicker = datePicker;
        this.thirdCard = thirdCard;
    }

    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static CardPickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent supplies layout params during inflation but is not attached here. When
        // attachToParent is true, addView below performs the attach, and then a parent must be
        // given.
        View root = inflater.inflate(R.layout.card_picker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CardPickerBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets any failed lookup jump straight to the shared error path. id
        // always holds the ID of the view last searched for.
        missingId: {
            id = R.id.pickerFirstCard;
            CardEntry firstCard = ViewBindings.findChildViewById(rootView, id);
            if (firstCard == null) {
                break missingId;
            }

            id = R.id.pickerContainer;
            LinearLayout container = ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }

            id = R.id.pickerSecondCard;
            CardEntry secondCard = ViewBindings.findChildViewById(rootView, id);
            if (secondCard == null) {
                break missingId;
            }

            id = R.id.pickerAmountInput;
            // The generic lookup takes its type from this variable. If the view with this ID is
            // not a DigitsOnlyTextInputEditText, the assignment throws ClassCastException rather
            // than returning null.
            DigitsOnlyTextInputEditText amountInput = ViewBindings.findChildViewById(rootView, id);
            if (amountInput == null) {
                break missingId;
            }

            id = R.id.pickerDatePicker;
            DatePicker datePicker = ViewBindings.findChildViewById(rootView, id);
            if (datePicker == null) {
                break missingId;
            }

            id = R.id.pickerThirdCard;
            CardEntry thirdCard = ViewBindings.findChildViewById(rootView, id);
            if (thirdCard == null) {
                break missingId;
            }

            // This line is reached only after all six lookups succeed. The cast assumes the
            // layout's root element is a LinearLayout.
            return new CardPickerBinding((LinearLayout) rootView, firstCard, container, secondCard, amountInput,
                    datePicker, thirdCard);
        }
        // The failing ID is resolved to its resource name so the exception message reads as a
        // layout entry rather than a raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
