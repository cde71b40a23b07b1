/*
 * Binds the fragment_status layout, a LinearLayout root, to a CardView and a RecyclerView found by
 * the ids my_status and rv_status. inflate creates the tree, optionally adds it to a parent, then
 * calls bind, which throws a NullPointerException from missingId if either id finds no view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * View binding for the fragment_status layout.
 */
public final class StatusBinding {
    private final LinearLayout root;

    public final androidx.cardview.widget.CardView myStatusCard;
    public final androidx.recyclerview.widget.RecyclerView statusRecycler;

    private StatusBinding(
            LinearLayout root,
            androidx.cardview.widget.CardView myStatusCard,
            androidx.recyclerview.widget.RecyclerView statusRecycler
    ) {
        this.root = root;
        this.myStatusCard = myStatusCard;
        this.statusRecycler = statusRecycler;
    }

    /**
     * my_status is checked before rv_status, so when both are absent only my_status is named in
     * the message.
     */
    public static StatusBinding bind(View view) {
        int id;

        id = xyz.garvira.vxm.R.id.my_status;
        androidx.cardview.widget.CardView myStatusCard  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (myStatusCard == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.rv_status;
        androidx.recyclerview.widget.RecyclerView statusRecycler  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (statusRecycler == null) throw missingId(view, id);

        return new StatusBinding((LinearLayout) view, myStatusCard, statusRecycler);
    }

    /**
     * The root is added to parent before bind runs, so a bind failure leaves it attached; with
     * attachToParent true, parent must not be null.
     */
    public static StatusBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(xyz.garvira.vxm.R.layout.fragment_status, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public LinearLayout getRoot() { return root; }

    private static NullPointerException missingId(View root, int id) {
        String name = root.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
