/*
 * Typed view holder for the places picker layout, binding a floating action button and an included
 * bottom sheet exposed as its own NearbyPlacesBinding. bind() finds both by id and wraps the
 * sheet's view before building the holder.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import xyz.garvira.vxm.R;

public final class PlacesPickerBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton getLocation;

  @NonNull
  public final NearbyPlacesBinding placesBottomsheet;

  private PlacesPickerBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton getLocation,
      @NonNull NearbyPlacesBinding placesBottomsheet) {
    this.rootView = rootView;
    this.getLocation = getLocation;
    this.placesBottomsheet = placesBottomsheet;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlacesPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlacesPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment happens only through addView below, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_places_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlacesPickerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.get_location;
      FloatingActionButton getLocation = ViewBindings.findChildViewById(rootView, id);
      if (getLocation == null) {
        break missingId;
      }

      id = R.id.places_bottomsheet;
      // Fetched as a plain View because it is the root of the nested layout, bound separately
      // next.
      View placesBottomsheet = ViewBindings.findChildViewById(rootView, id);
      if (placesBottomsheet == null) {
        break missingId;
      }
      // Runs only once both ids resolved, so the nested binding always receives a non-null view.
      NearbyPlacesBinding binding_placesBottomsheet = NearbyPlacesBinding.bind(placesBottomsheet);

      // Throws ClassCastException if the layout root is not a CoordinatorLayout.
      return new PlacesPickerBinding((CoordinatorLayout) rootView, getLocation,
          binding_placesBottomsheet);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
