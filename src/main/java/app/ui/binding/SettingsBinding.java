/*
 * Binds the fragment_settings layout, which has a LinearLayout root, to nine TextViews, each found
 * by a tv_ id. inflate builds the tree from the layout resource, adds it to the parent only on
 * request, then calls bind. bind looks up the ids in alphabetical order and stops with a
 * NullPointerException at the first one not found. The binding keeps the root and the nine views
 * in final fields, so callers reach them without repeated lookups.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * View binding for the fragment_settings layout.
 */
public final class SettingsBinding {
    private final LinearLayout root;

    /**
     * All nine entries are plain TextViews, and bind requires each of them, so removing one from
     * the layout makes bind throw.
     */
    public final android.widget.TextView aboutText;
    public final android.widget.TextView chatText;
    public final android.widget.TextView deleteAccountText;
    public final android.widget.TextView desktopLoginText;
    public final android.widget.TextView notificationsText;
    public final android.widget.TextView privacyPolicyText;
    public final android.widget.TextView profileText;
    public final android.widget.TextView securityText;
    public final android.widget.TextView subscriptionText;

    /**
     * Private; the arguments are stored as given, in the same order that bind looks them up.
     */
    private SettingsBinding(
            LinearLayout root,
            android.widget.TextView aboutText,
            android.widget.TextView chatText,
            android.widget.TextView deleteAccountText,
            android.widget.TextView desktopLoginText,
            android.widget.TextView notificationsText,
            android.widget.TextView privacyPolicyText,
            android.widget.TextView profileText,
            android.widget.TextView securityText,
            android.widget.TextView subscriptionText
    ) {
        this.root = root;
        this.aboutText = aboutText;
        this.chatText = chatText;
        this.deleteAccountText = deleteAccountText;
        this.desktopLoginText = desktopLoginText;
        this.notificationsText = notificationsText;
        this.privacyPolicyText = privacyPolicyText;
        this.profileText = profileText;
        this.securityText = securityText;
        this.subscriptionText = subscriptionText;
    }

    /**
     * Searches only below the root. Each lookup result is cast to TextView at the assignment, so
     * an id that names a view of another type throws ClassCastException instead of reaching the
     * null check. For example, with tv_profile absent, the six earlier lookups pass and the
     * message names tv_profile.
     */
    public static SettingsBinding bind(View view) {
        int id;

        id = xyz.garvira.vxm.R.id.tv_about;
        android.widget.TextView aboutText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (aboutText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_chat;
        android.widget.TextView chatText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (chatText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_delete_account;
        android.widget.TextView deleteAccountText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (deleteAccountText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_desktop_login;
        android.widget.TextView desktopLoginText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (desktopLoginText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_notifications;
        android.widget.TextView notificationsText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (notificationsText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_privacy_policy;
        android.widget.TextView privacyPolicyText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (privacyPolicyText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_profile;
        android.widget.TextView profileText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (profileText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_security;
        android.widget.TextView securityText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (securityText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_subscription;
        android.widget.TextView subscriptionText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (subscriptionText == null) throw missingId(view, id);

        // The root is cast to LinearLayout only after all nine lookups succeed.
        return new SettingsBinding((LinearLayout) view, aboutText, chatText, deleteAccountText, desktopLoginText, notificationsText, privacyPolicyText, profileText, securityText, subscriptionText);
    }

    /**
     * Inflates with attachToParent false so the root gets layout params from parent but stays
     * detached, then adds it only when asked. parent may be null only when attachToParent is
     * false, since addView is called on it otherwise. Adding happens before bind, so a bind
     * failure leaves the root attached.
     */
    public static SettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(xyz.garvira.vxm.R.layout.fragment_settings, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public LinearLayout getRoot() { return root; }

    /**
     * The exception is built here but thrown by the caller. Its message carries the full resource
     * name, for example "xyz.garvira.vxm:id/tv_about".
     */
    private static NullPointerException missingId(View root, int id) {
        String name = root.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
