/*
 * Binds a list item whose root is a ConstraintLayout, finding a CircleImageView and two TextViews
 * by id and keeping them in final fields. bind checks icon_location, tv_place_address and
 * tv_place_name in that order, and the first missing one ends the call with a NullPointerException
 * naming the id. The root is cast only after all three are found.
 */
package app.ui.binding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * View binding for a single place list item.
 */
public final class PlaceItemBinding {
    private final ConstraintLayout root;

    public final de.hdodenhof.circleimageview.CircleImageView locationIcon;
    public final android.widget.TextView placeAddressText;
    public final android.widget.TextView placeNameText;

    private PlaceItemBinding(
            ConstraintLayout root,
            de.hdodenhof.circleimageview.CircleImageView locationIcon,
            android.widget.TextView placeAddressText,
            android.widget.TextView placeNameText
    ) {
        this.root = root;
        this.locationIcon = locationIcon;
        this.placeAddressText = placeAddressText;
        this.placeNameText = placeNameText;
    }

    /**
     * Takes an item view that is already inflated and searches only the views below it, not the
     * root's own id.
     */
    public static PlaceItemBinding bind(View view) {
        int id;

        id = xyz.garvira.vxm.R.id.icon_location;
        // The view under icon_location must be a CircleImageView, or this assignment throws
        // ClassCastException.
        de.hdodenhof.circleimageview.CircleImageView locationIcon  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (locationIcon == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_place_address;
        android.widget.TextView placeAddressText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (placeAddressText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_place_name;
        android.widget.TextView placeNameText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (placeNameText == null) throw missingId(view, id);

        // The root is cast last, so a root of another type raises ClassCastException only after
        // every child lookup has passed.
        return new PlaceItemBinding((ConstraintLayout) view, locationIcon, placeAddressText, placeNameText);
    }

    public ConstraintLayout getRoot() { return root; }

    /**
     * Builds the exception for the caller to throw; an id the view's resources do not know makes
     * getResourceName fail with Resources.NotFoundException first.
     */
    private static NullPointerException missingId(View root, int id) {
        String name = root.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
