/*
 * Binds a row whose whole layout is one TextView: bind casts the given view and stores it both as
 * root and as intro, so the two fields hold the same object.
 */
package ui.binding;

import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;

public final class MagazineItemBinding {
    private final TextView root;
    public final TextView intro;

    private MagazineItemBinding(@NonNull TextView root, @NonNull TextView intro) {
        this.root = root;
        this.intro = intro;
    }

    @NonNull
    public static MagazineItemBinding bind(@NonNull View rootView) {
        TextView intro = (TextView) rootView;
        return new MagazineItemBinding(intro, intro);
    }
}
