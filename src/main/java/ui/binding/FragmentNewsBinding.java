/*
 * Binds the fragment_news layout to a recycler and a progress bar. inflate builds the view with
 * the given parent and attaches it only on request. bind then checks both children in order and
 * builds the binding around the FrameLayout root. The first absent child is reported by resource
 * name in a NullPointerException.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;
import com.landeren.www.R;

public final class FragmentNewsBinding {
    private final FrameLayout root;
    public final RecyclerView newsRecycler;
    public final ProgressBar newsProgressBar;

    private FragmentNewsBinding(@NonNull FrameLayout root, @NonNull RecyclerView newsRecycler, @NonNull ProgressBar newsProgressBar) {
        this.root = root;
        this.newsRecycler = newsRecycler;
        this.newsProgressBar = newsProgressBar;
    }

    @NonNull
    public FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static FragmentNewsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false, so the parent only supplies layout params for the root. Any
        // adding happens below, and the inflated view, not the parent, is what gets bound.
        View root = inflater.inflate(R.layout.fragment_news, parent, false);
        // With attachToParent true, a null parent throws NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentNewsBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.newsRecycler;
            RecyclerView newsRecycler = ViewBindings.findChildViewById(rootView, id);
            if (newsRecycler == null) {
                break missingId;
            }
            id = R.id.newsProgressBar;
            ProgressBar newsProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (newsProgressBar == null) {
                break missingId;
            }
            // Reached only when both children exist; a root that is not a FrameLayout throws
            // ClassCastException here.
            return new FragmentNewsBinding((FrameLayout) rootView, newsRecycler, newsProgressBar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
