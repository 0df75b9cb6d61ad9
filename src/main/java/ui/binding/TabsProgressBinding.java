/*
 * Binds the tabs_progress layout: a LinearLayout root with a progress bar, a scroll view, a
 * TabLayout and four FrameLayouts (contentFrame, frameTwo, frameThree, frameFour). inflate creates
 * the tree, optionally attaches it and calls bind; bind resolves the seven children in declaration
 * order and builds the binding only when all are present.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import com.landeren.www.R;

public final class TabsProgressBinding {
    public final ProgressBar progressBar;
    public final ScrollView scrollView;
    public final FrameLayout contentFrame;
    public final TabLayout tabLayout;
    public final FrameLayout frameTwo;
    public final FrameLayout frameThree;
    public final FrameLayout frameFour;
    private final LinearLayout rootView;
    
    /**
     * Private; reached only from bind after every lookup succeeded, so no field here is null.
     */
    private TabsProgressBinding(LinearLayout rootView, ProgressBar progressBar, ScrollView scrollView, FrameLayout contentFrame, TabLayout tabLayout, FrameLayout frameTwo, FrameLayout frameThree, FrameLayout frameFour) {
        this.rootView = rootView;
        this.progressBar = progressBar;
        this.scrollView = scrollView;
        this.contentFrame = contentFrame;
        this.tabLayout = tabLayout;
        this.frameTwo = frameTwo;
        this.frameThree = frameThree;
        this.frameFour = frameFour;
    }
    
    public static TabsProgressBinding bind(View view) {
        // id is updated before each lookup and left unchanged on failure, so the exception names
        // the first missing view; if progressBar, scrollView and contentFrame are found but
        // tabLayout is not, the message names tabLayout and the three frames after it are never
        // searched.
        int id;
        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(view, id);
        if (progressBar != null) {
            id = R.id.scrollView;
            ScrollView scrollView = ViewBindings.findChildViewById(view, id);
            if (scrollView != null) {
                id = R.id.contentFrame;
                FrameLayout contentFrame = ViewBindings.findChildViewById(view, id);
                if (contentFrame != null) {
                    id = R.id.tabLayout;
                    TabLayout tabLayout = ViewBindings.findChildViewById(view, id);
                    if (tabLayout != null) {
                        id = R.id.frameTwo;
                        FrameLayout frameTwo = ViewBindings.findChildViewById(view, id);
                        if (frameTwo != null) {
                            id = R.id.frameThree;
                            FrameLayout frameThree = ViewBindings.findChildViewById(view, id);
                            if (frameThree != null) {
                                id = R.id.frameFour;
                                FrameLayout frameFour = ViewBindings.findChildViewById(view, id);
                                if (frameFour != null) {
                                    // The cast requires the bound view itself to be a
                                    // LinearLayout.
                                    return new TabsProgressBinding((LinearLayout) view, progressBar, scrollView, contentFrame, tabLayout, frameTwo, frameThree, frameFour);
                                }
                            }
                        }
                    }
                }
            }
        }
        String missingId;
        missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    
    public static TabsProgressBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating against parent with attach false lets the inflater size the root from parent's
        // layout parameters while leaving the addView decision to attachToParent; parent must be
        // non-null when that flag is true.
        View root = inflater.inflate(R.layout.tabs_progress, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    public LinearLayout getRoot() {
        return this.rootView;
    }
}
