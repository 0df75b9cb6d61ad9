/*
 * Binds a letter list item's views to typed fields from an already inflated view and has no
 * inflate method of its own. The root view must be a LinearLayout, and it serves both as root and
 * as bubble. Each of the five children is then looked up by id in order, and the first one not
 * found ends the search and is reported by its resource name in a NullPointerException.
 */
package databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;
import com.landeren.www.R;

public final class LetterItemBinding {
    private final LinearLayout root;
    /**
     * Same object as root, because bind passes the root view for both.
     */
    public final LinearLayout bubble;
    public final LinearLayout backgroundView;
    public final TextView authorText;
    public final TextView messageText;
    public final TextView timestampText;
    public final ImageButton deleteButton;

    private LetterItemBinding(@NonNull LinearLayout root, @NonNull LinearLayout bubble, @NonNull LinearLayout backgroundView, @NonNull TextView authorText, @NonNull TextView messageText, @NonNull TextView timestampText, @NonNull ImageButton deleteButton) {
        this.root = root;
        this.bubble = bubble;
        this.backgroundView = backgroundView;
        this.authorText = authorText;
        this.messageText = messageText;
        this.timestampText = timestampText;
        this.deleteButton = deleteButton;
    }

    @NonNull
    public static LetterItemBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Cast before any lookup, so a root of another type throws ClassCastException rather
            // than the missing-view exception.
            LinearLayout bubble = (LinearLayout) rootView;
            id = R.id.letterBackground;
            LinearLayout backgroundView = ViewBindings.findChildViewById(rootView, id);
            if (backgroundView == null) {
                break missingId;
            }
            id = R.id.letterAuthor;
            TextView authorText = ViewBindings.findChildViewById(rootView, id);
            if (authorText == null) {
                break missingId;
            }
            id = R.id.letterMessage;
            TextView messageText = ViewBindings.findChildViewById(rootView, id);
            if (messageText == null) {
                break missingId;
            }
            id = R.id.letterTimestamp;
            TextView timestampText = ViewBindings.findChildViewById(rootView, id);
            if (timestampText == null) {
                break missingId;
            }
            id = R.id.letterDelete;
            ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
            if (deleteButton == null) {
                break missingId;
            }
            // Built only after all five children were found.
            return new LetterItemBinding(bubble, bubble, backgroundView, authorText, messageText, timestampText, deleteButton);
        }
        // id still holds the lookup that failed, so the message names that child.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
