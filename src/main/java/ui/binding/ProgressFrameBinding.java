/*
 * Binds the progress frame layout: inflate builds it without a parent, and bind pulls out an inner
 * FrameLayout stored as frame and a ProgressBar, checking them in that order. A missing child ends
 * in a NullPointerException naming its id, and the root itself must be a FrameLayout.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;
import com.landeren.www.R;

public final class ProgressFrameBinding {
    private final FrameLayout root;
    public final FrameLayout frame;
    public final ProgressBar progressBar;

    private ProgressFrameBinding(@NonNull FrameLayout root, @NonNull FrameLayout frame, @NonNull ProgressBar progressBar) {
        this.root = root;
        this.frame = frame;
        this.progressBar = progressBar;
    }

    @NonNull
    public FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static ProgressFrameBinding inflate(@NonNull LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.progress_frame, null, false));
    }

    @NonNull
    public static ProgressFrameBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The field frame is filled from the id device_card; the names differ, so look for
            // device_card in the layout XML when changing it.
            id = R.id.device_card;
            FrameLayout frame = ViewBindings.findChildViewById(rootView, id);
            if (frame == null) {
                break missingId;
            }
            // progressBar is also an id in the loading layout, but the lookup only searches inside
            // rootView, so the two layouts do not clash.
            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }
            return new ProgressFrameBinding((FrameLayout) rootView, frame, progressBar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
