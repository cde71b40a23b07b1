/*
 * Binds a LinearLayout list row to its RadioButton and two TextViews, found by the ids radio,
 * tv_current and tv_details and held in final fields. bind checks the ids in that order and
 * reports only the first missing one, through a NullPointerException from missingId.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

/**
 * View binding for a list item with a radio button and two labels.
 */
public final class RadioItemBinding {
    private final LinearLayout root;

    public final android.widget.RadioButton radioButton;
    public final android.widget.TextView currentText;
    public final android.widget.TextView detailsText;

    private RadioItemBinding(
            LinearLayout root,
            android.widget.RadioButton radioButton,
            android.widget.TextView currentText,
            android.widget.TextView detailsText
    ) {
        this.root = root;
        this.radioButton = radioButton;
        this.currentText = currentText;
        this.detailsText = detailsText;
    }

    /**
     * Takes a row view that is already inflated; only views below the root are searched.
     */
    public static RadioItemBinding bind(View view) {
        int id;

        id = xyz.garvira.vxm.R.id.radio;
        android.widget.RadioButton radioButton  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (radioButton == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_current;
        android.widget.TextView currentText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (currentText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_details;
        android.widget.TextView detailsText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (detailsText == null) throw missingId(view, id);

        // The binding holds direct references, so later reads of its fields need no further
        // lookups.
        return new RadioItemBinding((LinearLayout) view, radioButton, currentText, detailsText);
    }

    public LinearLayout getRoot() { return root; }

    private static NullPointerException missingId(View root, int id) {
        String name = root.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
