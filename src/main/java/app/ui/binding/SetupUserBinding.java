/*
 * Typed view holder for the user setup layout: an image, a progress bar and a restore-in-progress
 * label under a ConstraintLayout. inflate() creates the tree detached and bind() resolves the
 * three views by id, throwing with the resource name of the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import xyz.garvira.vxm.R;

public final class SetupUserBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView image;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView tvRestoreInProgress;

  private SetupUserBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView image,
      @NonNull ProgressBar progress, @NonNull TextView tvRestoreInProgress) {
    this.rootView = rootView;
    this.image = image;
    this.progress = progress;
    this.tvRestoreInProgress = tvRestoreInProgress;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SetupUserBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SetupUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; a true attachToParent relies on addView below and a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_setup_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SetupUserBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup, so a break leaves it on the id that was not found.
    int id;
    missingId: {
      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      // Uses the id progress, the same id the subscription-change binding uses for its bar.
      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tv_restore_in_progress;
      TextView tvRestoreInProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvRestoreInProgress == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ConstraintLayout.
      return new SetupUserBinding((ConstraintLayout) rootView, image, progress,
          tvRestoreInProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
