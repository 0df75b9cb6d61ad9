/*
 * Binds a row that is just one TextView: bind casts the view and stores it as both root and
 * textView, so a root of any other type fails with ClassCastException.
 */
package ui.binding;

import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;

public final class SingleTextRowBinding {
    private final TextView root;
    public final TextView textView;

    private SingleTextRowBinding(@NonNull TextView root, @NonNull TextView textView) {
        this.root = root;
        this.textView = textView;
    }

    @NonNull
    public static SingleTextRowBinding bind(@NonNull View rootView) {
        TextView textView = (TextView) rootView;
        return new SingleTextRowBinding(textView, textView);
    }
}
