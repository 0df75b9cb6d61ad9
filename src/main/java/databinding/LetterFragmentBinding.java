/*
 * Binds the views of the letter screen layout to typed fields and fails fast if any required child
 * is absent. inflate builds the layout without attaching it, adds it to the parent when asked,
 * then hands it to bind, which looks up each child by id in a fixed order. The first id not found
 * stops the search, and its resource name goes into a NullPointerException. The root must be a
 * LinearLayout, since bind casts it.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.textfield.TextInputEditText;
import com.landeren.www.R;

public final class LetterFragmentBinding {
    /**
     * The inflated root, exposed only through getRoot.
     */
    private final LinearLayout root;
    public final ProgressBar progressView;
    public final LinearLayout contentView;
    public final RecyclerView lettersList;
    public final TextInputEditText inputField;
    public final ImageButton sendButton;

    private LetterFragmentBinding(@NonNull LinearLayout root, @NonNull ProgressBar progressView, @NonNull LinearLayout contentView, @NonNull RecyclerView lettersList, @NonNull TextInputEditText inputField, @NonNull ImageButton sendButton) {
        this.root = root;
        this.progressView = progressView;
        this.contentView = contentView;
        this.lettersList = lettersList;
        this.inputField = inputField;
        this.sendButton = sendButton;
    }

    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static LetterFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated with attach false so that the root itself, not the parent, is returned and
        // passed to bind.
        View root = inflater.inflate(R.layout.letter_fragment, parent, false);
        if (attachToParent) {
            // A true attachToParent needs a non-null parent; a null one throws here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LetterFragmentBinding bind(@NonNull View rootView) {
        // Holds the id being looked up, so after a break it still names the child that was not
        // found.
        int id;
        // Each break leaves this labeled block at once, skipping the later lookups and the
        // constructor.
        missingId: {
            id = R.id.letterProgress;
            ProgressBar progressView = ViewBindings.findChildViewById(rootView, id);
            if (progressView == null) {
                break missingId;
            }
            id = R.id.letterContent;
            LinearLayout contentView = ViewBindings.findChildViewById(rootView, id);
            if (contentView == null) {
                break missingId;
            }
            id = R.id.lettersList;
            RecyclerView lettersList = ViewBindings.findChildViewById(rootView, id);
            if (lettersList == null) {
                break missingId;
            }
            id = R.id.letterInput;
            TextInputEditText inputField = ViewBindings.findChildViewById(rootView, id);
            if (inputField == null) {
                break missingId;
            }
            id = R.id.letterSend;
            ImageButton sendButton = ViewBindings.findChildViewById(rootView, id);
            if (sendButton == null) {
                break missingId;
            }
            // Reached only when all five lookups found their view; the cast assumes the layout's
            // root is a LinearLayout.
            return new LetterFragmentBinding((LinearLayout) rootView, progressView, contentView, lettersList, inputField, sendButton);
        }
        // getResourceName turns the id that failed into its full resource name for the exception
        // text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
