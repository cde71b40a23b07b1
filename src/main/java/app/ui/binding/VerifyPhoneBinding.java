/*
 * Binds the fragment_verify_phone layout, whose root is a ScrollView, to an OTPEditText, an
 * ImageView and two TextViews found by et_otp, img_verify, tv_otp and tv_otp_info. inflate builds
 * the tree, optionally adds it to a parent and calls bind. bind checks the four ids in that order
 * and throws a NullPointerException from missingId at the first absent one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * View binding for the fragment_verify_phone layout.
 */
public final class VerifyPhoneBinding {
    private final ScrollView root;

    /**
     * Filled from the constructor parameter otpEditText under the name etOtp; the view under
     * et_otp must be an OTPEditText, since the lookup result is cast to that type.
     */
    public final xyz.garvira.vxm.views.OTPEditText etOtp;
    public final android.widget.ImageView verifyImage;
    public final android.widget.TextView otpText;
    public final android.widget.TextView otpInfoText;

    private VerifyPhoneBinding(
            ScrollView root,
            xyz.garvira.vxm.views.OTPEditText otpEditText,
            android.widget.ImageView verifyImage,
            android.widget.TextView otpText,
            android.widget.TextView otpInfoText
    ) {
        this.root = root;
        this.etOtp = otpEditText;
        this.verifyImage = verifyImage;
        this.otpText = otpText;
        this.otpInfoText = otpInfoText;
    }

    /**
     * Searches only below the root; the first of the four ids that finds nothing ends the call,
     * and later ids are not checked.
     */
    public static VerifyPhoneBinding bind(View view) {
        int id;

        id = xyz.garvira.vxm.R.id.et_otp;
        xyz.garvira.vxm.views.OTPEditText otpEditText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (otpEditText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.img_verify;
        android.widget.ImageView verifyImage  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (verifyImage == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_otp;
        android.widget.TextView otpText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (otpText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_otp_info;
        android.widget.TextView otpInfoText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (otpInfoText == null) throw missingId(view, id);

        // The ScrollView root is cast only after all four children are found.
        return new VerifyPhoneBinding((ScrollView) view, otpEditText, verifyImage, otpText, otpInfoText);
    }

    /**
     * The root is added to parent before bind runs, so a bind failure leaves it attached; parent
     * must be non-null whenever attachToParent is true.
     */
    public static VerifyPhoneBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(xyz.garvira.vxm.R.layout.fragment_verify_phone, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public ScrollView getRoot() { return root; }

    private static NullPointerException missingId(View root, int id) {
        String name = root.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
