/*
 * Binds the expandable layout to typed references: an inner LinearLayout, a custom
 * ExpandableLayoutWithLabel, two FrameLayouts and two ProgressBars. Either inflate overload builds
 * the view from its resource and passes it to bind, which finds each child by ID in a fixed order
 * and stores all of them in one immutable holder. The first child that cannot be found ends
 * binding with an exception that carries that child's resource name.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.landeren.www.ExpandableLayoutWithLabel;

import com.landeren.www.R;

public final class ExpandableBinding {
    /**
     * The layout root. bind casts it to LinearLayout, and getRoot returns it.
     */
    private final LinearLayout root;
    public final LinearLayout content;
    /**
     * Its type is a custom view class, so the layout must declare exactly that class at
     * expandableLabel, or the assignment in bind fails.
     */
    public final ExpandableLayoutWithLabel expandableLabel;
    public final FrameLayout firstFrame;
    public final FrameLayout secondFrame;
    public final ProgressBar firstProgress;
    public final ProgressBar secondProgress;

    private ExpandableBinding(@NonNull LinearLayout root, @NonNull LinearLayout content,
            @NonNull ExpandableLayoutWithLabel expandableLabel, @NonNull FrameLayout firstFrame,
            @NonNull FrameLayout secondFrame, @NonNull ProgressBar firstProgress,
            @NonNull ProgressBar secondProgress) {
        this.root = root;
        this.content = content;
        this.expandableLabel = expandableLabel;
        this.firstFrame = firstFrame;
        this.secondFrame = secondFrame;
        this.firstProgress = firstProgress;
        this.secondProgress = secondProgress;
    }

    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static ExpandableBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent or attachment. The caller decides where the root goes.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ExpandableBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is used only to create fitting layout params. Attaching is left to the
        // explicit addView call that follows.
        View root = inflater.inflate(R.layout.expandable, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ExpandableBinding bind(@NonNull View rootView) {
        int id;
        // id is updated before every lookup, so a break from this block leaves the ID of the
        // missing view ready for the error path.
        missingId: {
            id = R.id.expandableContent;
            LinearLayout content = ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }

            id = R.id.expandableLabel;
            // The generic lookup's return type comes from this variable. A view of another class
            // at this ID throws ClassCastException instead of producing null.
            ExpandableLayoutWithLabel expandableLabel = ViewBindings.findChildViewById(rootView, id);
            if (expandableLabel == null) {
                break missingId;
            }

            id = R.id.expandableFirstFrame;
            FrameLayout firstFrame = ViewBindings.findChildViewById(rootView, id);
            if (firstFrame == null) {
                break missingId;
            }

            id = R.id.expandableSecondFrame;
            FrameLayout secondFrame = ViewBindings.findChildViewById(rootView, id);
            if (secondFrame == null) {
                break missingId;
            }

            id = R.id.expandableFirstProgress;
            ProgressBar firstProgress = ViewBindings.findChildViewById(rootView, id);
            if (firstProgress == null) {
                break missingId;
            }

            id = R.id.expandableSecondProgress;
            ProgressBar secondProgress = ViewBindings.findChildViewById(rootView, id);
            if (secondProgress == null) {
                break missingId;
            }

            // Reached only when all six children were found. The cast requires the layout's root
            // to be a LinearLayout.
            return new ExpandableBinding((LinearLayout) rootView, content, expandableLabel, firstFrame, secondFrame,
                    firstProgress, secondProgress);
        }
        // The name reported is the first one that failed. Later children are never searched once a
        // break occurs.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
