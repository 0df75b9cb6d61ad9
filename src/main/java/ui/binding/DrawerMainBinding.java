/*
 * Binds the drawer_main layout, whose root is the DrawerLayout itself, to typed fields that
 * include a nested MainBinding for the navigation header. inflate builds the layout detached and
 * passes it to bind. bind casts the root, finds the header view and wraps it with
 * MainBinding.bind, then finds the navigation view. An absent child ends in a NullPointerException
 * that names its resource.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.navigation.NavigationView;
import com.landeren.www.R;

public final class DrawerMainBinding {
    private final DrawerLayout root;
    public final DrawerLayout drawerLayout;
    public final MainBinding navHeader;
    public final NavigationView navigationView;

    private DrawerMainBinding(@NonNull DrawerLayout root, @NonNull DrawerLayout drawerLayout, @NonNull MainBinding navHeader, @NonNull NavigationView navigationView) {
        this.root = root;
        this.drawerLayout = drawerLayout;
        this.navHeader = navHeader;
        this.navigationView = navigationView;
    }

    @NonNull
    public DrawerLayout getRoot() {
        return root;
    }

    @NonNull
    public static DrawerMainBinding inflate(@NonNull LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.drawer_main, null, false));
    }

    @NonNull
    public static DrawerMainBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The root is cast before any lookup, so a root that is not a DrawerLayout throws
            // ClassCastException at once, before either child is checked.
            DrawerLayout drawerLayout = (DrawerLayout) rootView;
            id = R.id.navHeader;
            View navHeaderView = ViewBindings.findChildViewById(rootView, id);
            if (navHeaderView == null) {
                break missingId;
            }
            // The header is bound only after its view is found, so MainBinding.bind never receives
            // null from this method.
            MainBinding navHeader = MainBinding.bind(navHeaderView);
            id = R.id.navigationView;
            NavigationView navigationView = ViewBindings.findChildViewById(rootView, id);
            if (navigationView == null) {
                break missingId;
            }
            // The same DrawerLayout instance fills both root and drawerLayout.
            return new DrawerMainBinding(drawerLayout, drawerLayout, navHeader, navigationView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
