/*
 * Typed view holder for the update layout, binding a button, an image and a label under a
 * ConstraintLayout. inflate() builds the tree detached and bind() resolves the three views by id
 * in field order, throwing at the first that is missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import xyz.garvira.vxm.R;

public final class UpdateBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final ImageView imgUpdate;

  @NonNull
  public final TextView tvUpdate;

  private UpdateBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnUpdate,
      @NonNull ImageView imgUpdate, @NonNull TextView tvUpdate) {
    this.rootView = rootView;
    this.btnUpdate = btnUpdate;
    this.imgUpdate = imgUpdate;
    this.tvUpdate = tvUpdate;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UpdateBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attachment happens only in addView below, which needs a non-null parent when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UpdateBinding bind(@NonNull View rootView) {
    // Assigned before each lookup, so after a break it holds the id that returned null.
    int id;
    missingId: {
      id = R.id.btn_update;
      Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.img_update;
      ImageView imgUpdate = ViewBindings.findChildViewById(rootView, id);
      if (imgUpdate == null) {
        break missingId;
      }

      id = R.id.tv_update;
      TextView tvUpdate = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdate == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ConstraintLayout.
      return new UpdateBinding((ConstraintLayout) rootView, btnUpdate, imgUpdate, tvUpdate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message uses the full resource name, for example one ending in id/tv_update when the
    // label is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
