/*
 * Binds a LinearLayout root that holds a RecyclerView, a SwitchCompat and a
 * TextViewDrawableCompat, looking each child up by id once and keeping the references in final
 * fields. bind casts the root first, then checks the three ids in a fixed order, and the first id
 * that finds no view ends the call with a NullPointerException built by missingId.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import xyz.garvira.vxm.views.TextViewDrawableCompat;

/**
 * View binding for the nearby places list.
 */
public final class NearbyPlacesBinding {
    private final LinearLayout root;

    /**
     * Holds the same object as root, since bind passes the one cast view for both parameters.
     */
    public final LinearLayout layout;
    public final androidx.recyclerview.widget.RecyclerView placesRecycler;
    public final androidx.appcompat.widget.SwitchCompat nearbyToggle;
    public final TextViewDrawableCompat selectThisLocationText;

    private NearbyPlacesBinding(
            LinearLayout root,
            LinearLayout layout,
            androidx.recyclerview.widget.RecyclerView placesRecycler,
            androidx.appcompat.widget.SwitchCompat switchNearbyPlaces,
            TextViewDrawableCompat selectThisLocationText
    ) {
        this.root = root;
        this.layout = layout;
        this.placesRecycler = placesRecycler;
        // The switch arrives under the parameter name switchNearbyPlaces and is exposed as
        // nearbyToggle.
        this.nearbyToggle = switchNearbyPlaces;
        this.selectThisLocationText = selectThisLocationText;
    }

    public static NearbyPlacesBinding bind(View view) {
        int id;
        // This cast runs before any lookup, so a root that is not a LinearLayout fails with
        // ClassCastException even when every child is present.
        LinearLayout layout = (LinearLayout) view;

        id = xyz.garvira.vxm.R.id.rv_places;
        androidx.recyclerview.widget.RecyclerView placesRecycler  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (placesRecycler == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.switch_nearby_places;
        androidx.appcompat.widget.SwitchCompat switchNearbyPlaces  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (switchNearbyPlaces == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_select_this_location;
        TextViewDrawableCompat selectThisLocationText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (selectThisLocationText == null) throw missingId(view, id);

        return new NearbyPlacesBinding((LinearLayout) view, layout, placesRecycler, switchNearbyPlaces, selectThisLocationText);
    }

    public LinearLayout getRoot() { return root; }

    private static NullPointerException missingId(View root, int id) {
        String name = root.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
