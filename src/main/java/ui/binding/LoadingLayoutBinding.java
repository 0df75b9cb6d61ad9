/*
 * Binds the loading layout: a FrameLayout root holding a container frame, found by id
 * fragmentContainer, and a progress bar. inflate builds the layout without a parent and passes its
 * root to bind. bind looks up both children in order and throws NullPointerException naming the
 * first missing id. getRoot hands back the root for use as a content view or child.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;
import com.landeren.www.R;

public final class LoadingLayoutBinding {
    private final FrameLayout root;
    public final FrameLayout container;
    public final ProgressBar progressBar;

    private LoadingLayoutBinding(@NonNull FrameLayout root, @NonNull FrameLayout container, @NonNull ProgressBar progressBar) {
        this.root = root;
        this.container = container;
        this.progressBar = progressBar;
    }

    @NonNull
    public FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static LoadingLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent nothing is attached, and the root's layout_ attributes have no parent
        // to build LayoutParams from, so the container it is later added to supplies them.
        return bind(inflater.inflate(R.layout.loading_layout, null, false));
    }

    @NonNull
    public static LoadingLayoutBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.fragmentContainer;
            FrameLayout container = ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }
            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }
            // The cast requires the layout's root element to be a FrameLayout.
            return new LoadingLayoutBinding((FrameLayout) rootView, container, progressBar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
