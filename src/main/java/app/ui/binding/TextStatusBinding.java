/*
 * Typed view holder for the text status editor layout: two image buttons, an auto-resizing text
 * field, a send button, a font label and the root layout itself. inflate() builds the tree
 * detached and bind() resolves each child by id, throwing with the resource name of the first
 * missing one. The class has no getRoot(); the public root field holds the same object as
 * rootView.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.views.AutoResizeEditText;

public final class TextStatusBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBackground;

  @NonNull
  public final ImageButton btnEmoji;

  @NonNull
  public final AutoResizeEditText etStatus;

  @NonNull
  public final FloatingActionButton fabSend;

  /**
   * The same ConstraintLayout as rootView, taken by a cast in bind() rather than by lookup.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final TextView tvFont;

  private TextStatusBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnBackground, @NonNull ImageButton btnEmoji,
      @NonNull AutoResizeEditText etStatus, @NonNull FloatingActionButton fabSend,
      @NonNull ConstraintLayout root, @NonNull TextView tvFont) {
    this.rootView = rootView;
    this.btnBackground = btnBackground;
    this.btnEmoji = btnEmoji;
    this.etStatus = etStatus;
    this.fabSend = fabSend;
    this.root = root;
    this.tvFont = tvFont;
  }

  @NonNull
  public static TextStatusBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TextStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached by the inflater; when attachToParent is true, addView below attaches it and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_text_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextStatusBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, which names the missing view after a break.
    int id;
    missingId: {
      id = R.id.btn_background;
      ImageButton btnBackground = ViewBindings.findChildViewById(rootView, id);
      if (btnBackground == null) {
        break missingId;
      }

      id = R.id.btn_emoji;
      ImageButton btnEmoji = ViewBindings.findChildViewById(rootView, id);
      if (btnEmoji == null) {
        break missingId;
      }

      id = R.id.et_status;
      AutoResizeEditText etStatus = ViewBindings.findChildViewById(rootView, id);
      if (etStatus == null) {
        break missingId;
      }

      id = R.id.fab_send;
      FloatingActionButton fabSend = ViewBindings.findChildViewById(rootView, id);
      if (fabSend == null) {
        break missingId;
      }

      // No lookup here, so this step can never break; a root that is not a ConstraintLayout throws
      // ClassCastException instead.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.tv_font;
      TextView tvFont = ViewBindings.findChildViewById(rootView, id);
      if (tvFont == null) {
        break missingId;
      }

      // rootView and root are passed as the same object.
      return new TextStatusBinding((ConstraintLayout) rootView, btnBackground, btnEmoji, etStatus,
          fabSend, root, tvFont);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
