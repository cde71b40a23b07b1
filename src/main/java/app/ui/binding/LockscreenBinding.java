/*
 * Typed view holder for the lock screen layout: a retry button, two images, a progress bar and two
 * labels under a ConstraintLayout. inflate() builds the tree detached and bind() resolves the six
 * views by id in field order, throwing with the id's resource name at the first one that is not
 * found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import xyz.garvira.vxm.R;

public final class LockscreenBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnRetry;

  @NonNull
  public final ImageView imgLock;

  @NonNull
  public final ImageView imgUnlockIcon;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvLocked;

  @NonNull
  public final TextView tvUnlockText;

  private LockscreenBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnRetry,
      @NonNull ImageView imgLock, @NonNull ImageView imgUnlockIcon,
      @NonNull ProgressBar progressBar, @NonNull TextView tvLocked,
      @NonNull TextView tvUnlockText) {
    this.rootView = rootView;
    this.btnRetry = btnRetry;
    this.imgLock = imgLock;
    this.imgUnlockIcon = imgUnlockIcon;
    this.progressBar = progressBar;
    this.tvLocked = tvLocked;
    this.tvUnlockText = tvUnlockText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LockscreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to a null parent with no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LockscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root; a true attachToParent is handled by addView below and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_lockscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LockscreenBinding bind(@NonNull View rootView) {
    // Assigned before each lookup, so after a break it holds the id that came back null.
    int id;
    // Every null result jumps past the constructor call straight to the exception.
    missingId: {
      id = R.id.btn_retry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.img_lock;
      ImageView imgLock = ViewBindings.findChildViewById(rootView, id);
      if (imgLock == null) {
        break missingId;
      }

      id = R.id.img_unlock_icon;
      ImageView imgUnlockIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgUnlockIcon == null) {
        break missingId;
      }

      // This layout's id is spelled progressBar, in camel case.
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tv_locked;
      TextView tvLocked = ViewBindings.findChildViewById(rootView, id);
      if (tvLocked == null) {
        break missingId;
      }

      // Reached only once the first five views exist.
      id = R.id.tv_unlock_text;
      TextView tvUnlockText = ViewBindings.findChildViewById(rootView, id);
      if (tvUnlockText == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ConstraintLayout.
      return new LockscreenBinding((ConstraintLayout) rootView, btnRetry, imgLock, imgUnlockIcon,
          progressBar, tvLocked, tvUnlockText);
    }
    // With img_lock missing, this is the full resource name ending in id/img_lock.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
