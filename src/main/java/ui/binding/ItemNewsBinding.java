/*
 * Wraps an inflated news row so callers reach its date, org, title and intro text views and its
 * link button through fields instead of repeated lookups. bind searches the given root for five
 * child ids in a fixed order and stops at the first one it cannot find, turning that id's resource
 * name into a NullPointerException. When all five are present it casts the root to LinearLayout
 * and stores everything in a new binding.
 */
package ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;
import com.landeren.www.R;

public final class ItemNewsBinding {
    private final LinearLayout root;
    public final TextView date;
    public final TextView org;
    public final TextView title;
    public final TextView introtext;
    public final Button linkButton;

    private ItemNewsBinding(@NonNull LinearLayout root, @NonNull TextView date, @NonNull TextView org, @NonNull TextView title, @NonNull TextView introtext, @NonNull Button linkButton) {
        this.root = root;
        this.date = date;
        this.org = org;
        this.title = title;
        this.introtext = introtext;
        this.linkButton = linkButton;
    }

    @NonNull
    public static ItemNewsBinding bind(@NonNull View rootView) {
        // id always holds the last id tried, so the code after the labeled block can name the view
        // that was missing.
        int id;
        // Each break leaves this block and skips the return, landing on the throw below; control
        // cannot fall off the end because the block's last statement returns.
        missingId: {
            id = R.id.newsDate;
            TextView date = ViewBindings.findChildViewById(rootView, id);
            if (date == null) {
                break missingId;
            }
            id = R.id.newsOrg;
            TextView org = ViewBindings.findChildViewById(rootView, id);
            if (org == null) {
                break missingId;
            }
            id = R.id.newsTitle;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }
            id = R.id.newsIntro;
            TextView introtext = ViewBindings.findChildViewById(rootView, id);
            if (introtext == null) {
                break missingId;
            }
            id = R.id.newsLink;
            Button linkButton = ViewBindings.findChildViewById(rootView, id);
            if (linkButton == null) {
                break missingId;
            }
            // The root must be a LinearLayout; any other root type fails here with
            // ClassCastException even after all five children were found.
            return new ItemNewsBinding((LinearLayout) rootView, date, org, title, introtext, linkButton);
        }
        // Example: if newsDate and newsOrg resolve but newsTitle does not, id is R.id.newsTitle
        // and the message ends with that id's full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
