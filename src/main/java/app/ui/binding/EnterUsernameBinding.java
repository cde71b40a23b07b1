/*
 * Typed view holder for the username setup layout under a CoordinatorLayout, binding a checkbox, a
 * username field, a floating action button, a progress bar and a circular avatar image. inflate()
 * creates the tree detached and passes it to bind(), which resolves the five views in field order
 * and throws at the first one absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.hdodenhof.circleimageview.CircleImageView;

import xyz.garvira.vxm.R;

public final class EnterUsernameBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CheckBox checkTextViewNumber;

  @NonNull
  public final EditText etUsernameSetup;

  @NonNull
  public final FloatingActionButton fabSetupUser;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final CircleImageView userImgSetup;

  private EnterUsernameBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CheckBox checkTextViewNumber, @NonNull EditText etUsernameSetup,
      @NonNull FloatingActionButton fabSetupUser, @NonNull ProgressBar progressBar,
      @NonNull CircleImageView userImgSetup) {
    this.rootView = rootView;
    this.checkTextViewNumber = checkTextViewNumber;
    this.etUsernameSetup = etUsernameSetup;
    this.fabSetupUser = fabSetupUser;
    this.progressBar = progressBar;
    this.userImgSetup = userImgSetup;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EnterUsernameBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EnterUsernameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attached by the inflater; when attachToParent is true, addView below attaches it and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_enter_username, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EnterUsernameBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, which is the missing one when the block is left by
    // break.
    int id;
    missingId: {
      id = R.id.check_text_view_number;
      CheckBox checkTextViewNumber = ViewBindings.findChildViewById(rootView, id);
      if (checkTextViewNumber == null) {
        break missingId;
      }

      id = R.id.et_username_setup;
      EditText etUsernameSetup = ViewBindings.findChildViewById(rootView, id);
      if (etUsernameSetup == null) {
        break missingId;
      }

      // Reached only after the checkbox and username field were found.
      id = R.id.fab_setup_user;
      FloatingActionButton fabSetupUser = ViewBindings.findChildViewById(rootView, id);
      if (fabSetupUser == null) {
        break missingId;
      }

      // The id here is progress_bar, unlike the progressbar and progressBar ids of the
      // authentication and lock screen layouts.
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.user_img_setup;
      CircleImageView userImgSetup = ViewBindings.findChildViewById(rootView, id);
      if (userImgSetup == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a CoordinatorLayout.
      return new EnterUsernameBinding((CoordinatorLayout) rootView, checkTextViewNumber,
          etUsernameSetup, fabSetupUser, progressBar, userImgSetup);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message ends with the full resource name, so a missing user_img_setup is reported by
    // name, not number.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
