/*
 * Typed view holder for the phone-number entry fragment layout, rooted in a ScrollView and binding
 * a verify button, a country code picker, a number field, an image, an inner LinearLayout and two
 * labels. Only the three-argument inflate exists, so callers always give a parent and an attach
 * flag. bind() looks up the seven views in field order and throws at the first missing one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.hbb20.CountryCodePicker;

import xyz.garvira.vxm.R;

public final class EnterPhoneNumberBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnVerify;

  @NonNull
  public final CountryCodePicker countryCodePicker;

  @NonNull
  public final EditText etNumber;

  @NonNull
  public final ImageView imgVerify;

  @NonNull
  public final LinearLayout layoutEnterNumber;

  @NonNull
  public final TextView tvEnterPhoneNumber;

  @NonNull
  public final TextView tvPhoneAuthInfo;

  private EnterPhoneNumberBinding(@NonNull ScrollView rootView, @NonNull Button btnVerify,
      @NonNull CountryCodePicker countryCodePicker, @NonNull EditText etNumber,
      @NonNull ImageView imgVerify, @NonNull LinearLayout layoutEnterNumber,
      @NonNull TextView tvEnterPhoneNumber, @NonNull TextView tvPhoneAuthInfo) {
    this.rootView = rootView;
    this.btnVerify = btnVerify;
    this.countryCodePicker = countryCodePicker;
    this.etNumber = etNumber;
    this.imgVerify = imgVerify;
    this.layoutEnterNumber = layoutEnterNumber;
    this.tvEnterPhoneNumber = tvEnterPhoneNumber;
    this.tvPhoneAuthInfo = tvPhoneAuthInfo;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static EnterPhoneNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false, so a true attachToParent is honoured by addView below and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_enter_phone_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EnterPhoneNumberBinding bind(@NonNull View rootView) {
    // Reassigned before every lookup so a break leaves it on the id that was not found.
    int id;
    missingId: {
      id = R.id.btn_verify;
      Button btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      // The picker's id is cp, not a name matching the field.
      id = R.id.cp;
      CountryCodePicker countryCodePicker = ViewBindings.findChildViewById(rootView, id);
      if (countryCodePicker == null) {
        break missingId;
      }

      id = R.id.et_number;
      EditText etNumber = ViewBindings.findChildViewById(rootView, id);
      if (etNumber == null) {
        break missingId;
      }

      id = R.id.img_verify;
      ImageView imgVerify = ViewBindings.findChildViewById(rootView, id);
      if (imgVerify == null) {
        break missingId;
      }

      // Reached only after the button, picker, number field and image were all found.
      id = R.id.layout_enter_number;
      LinearLayout layoutEnterNumber = ViewBindings.findChildViewById(rootView, id);
      if (layoutEnterNumber == null) {
        break missingId;
      }

      id = R.id.tv_enter_phone_number;
      TextView tvEnterPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvEnterPhoneNumber == null) {
        break missingId;
      }

      id = R.id.tv_phone_auth_info;
      TextView tvPhoneAuthInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvPhoneAuthInfo == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ScrollView.
      return new EnterPhoneNumberBinding((ScrollView) rootView, btnVerify, countryCodePicker,
          etNumber, imgVerify, layoutEnterNumber, tvEnterPhoneNumber, tvPhoneAuthInfo);
    }
    // Resolved from the id left by the break, for example the entry et_number when the number
    // field is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
