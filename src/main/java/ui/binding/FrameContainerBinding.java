/*
 * Pairs a LinearLayout root with its FrameLayout child containerFrame, built either by inflating
 * frame_container or by binding an existing view; inflate always ends in bind, so both paths share
 * one missing-view check.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.landeren.www.R;

public final class FrameContainerBinding {
    public final FrameLayout frame;
    private final LinearLayout rootView;
    
    private FrameContainerBinding(LinearLayout rootView, FrameLayout frame) {
        this.rootView = rootView;
        this.frame = frame;
    }
    
    public static FrameContainerBinding bind(View view) {
        int id = R.id.containerFrame;
        FrameLayout frame = ViewBindings.findChildViewById(view, id);
        // A null here means containerFrame was not found below the given view; the exception
        // message uses its resource name.
        if (frame == null) {
            String missingId = view.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new FrameContainerBinding((LinearLayout) view, frame);
    }
    
    public static FrameContainerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.frame_container, parent, false);
        // The root was inflated with attach false, so this is the only place it is added to
        // parent; parent must be non-null in that case.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    public LinearLayout getRoot() {
        return this.rootView;
    }
}
