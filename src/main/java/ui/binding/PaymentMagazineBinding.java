/*
 * Binds the payment magazine screen: a FrameLayout root with a RecyclerView and a TextView for the
 * empty state. inflate builds the layout against an optional parent, adds it to that parent itself
 * when asked, then hands the layout root to bind. bind finds both children in order and throws
 * NullPointerException with the missing id's resource name if either is absent.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;
import com.landeren.www.R;

public final class PaymentMagazineBinding {
    private final FrameLayout root;
    public final RecyclerView recycler;
    public final TextView emptyView;

    private PaymentMagazineBinding(@NonNull FrameLayout root, @NonNull RecyclerView recycler, @NonNull TextView emptyView) {
        this.root = root;
        this.recycler = recycler;
        this.emptyView = emptyView;
    }

    @NonNull
    public FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static PaymentMagazineBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // parent is passed so the root's layout_ attributes become LayoutParams of that parent's
        // type, while attachToRoot stays false so inflate returns the layout root rather than the
        // parent.
        View root = inflater.inflate(R.layout.payment_magazine, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true; a null parent throws
            // NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PaymentMagazineBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.magazineRecycler;
            RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
            if (recycler == null) {
                break missingId;
            }
            id = R.id.magazineEmpty;
            TextView emptyView = ViewBindings.findChildViewById(rootView, id);
            if (emptyView == null) {
                break missingId;
            }
            return new PaymentMagazineBinding((FrameLayout) rootView, recycler, emptyView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
