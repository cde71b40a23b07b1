/*
 * Binds the fragment_security layout, whose root is a LinearLayout, to twenty-two child views: two
 * RadioGroups, eight RadioButtons, five SwitchCompat toggles and seven TextViews. inflate creates
 * the view tree from the layout resource, optionally adds it to a parent, and hands it to bind.
 * bind looks each id up once, in a fixed order that differs from the field order, and throws a
 * NullPointerException from missingId at the first id with no view. The result exposes every child
 * as a public final field and the root through getRoot.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * View binding for the fragment_security layout.
 */
public final class SecurityBinding {
    /**
     * The inflated root itself, cast to LinearLayout at the end of bind and reached only through
     * getRoot.
     */
    private final LinearLayout root;

    /**
     * bind finds each of these four buttons by its own id; which group holds them is set by the
     * layout, not by this class.
     */
    public final android.widget.RadioButton radioFiveMinutes;
    public final android.widget.RadioButton radioImmediately;
    public final android.widget.RadioButton radioOneMinute;
    public final android.widget.RadioButton radioThirtyMinutes;
    /**
     * The two groups are looked up after the four lock-after buttons and before the four
     * auto-delete buttons.
     */
    public final android.widget.RadioGroup radioGroupLockAfter;
    public final android.widget.RadioGroup radioGroupAutodelete;
    public final android.widget.RadioButton rbAutodel10sec;
    public final android.widget.RadioButton rbAutodel30sec;
    public final android.widget.RadioButton rbAutodel5sec;
    public final android.widget.RadioButton rbAutodelNever;
    public final android.widget.TextView tv4;
    public final android.widget.TextView tv5;
    public final android.widget.TextView tv6;
    public final android.widget.TextView tv7;
    public final android.widget.TextView tv88;
    public final android.widget.TextView tv9;
    public final androidx.appcompat.widget.SwitchCompat switchUnlockFingerprint;
    public final androidx.appcompat.widget.SwitchCompat toggleEncryptFiles;
    public final androidx.appcompat.widget.SwitchCompat toggleEnhancedGroupsPrivacy;
    public final androidx.appcompat.widget.SwitchCompat toggleHideNumbersInGroups;
    public final androidx.appcompat.widget.SwitchCompat toggleScreenshotProtection;
    public final android.widget.TextView tvLockAfter;

    /**
     * Private, so instances come only from bind or inflate. The parameter order follows the field
     * order, not the lookup order in bind, and every argument is stored as given.
     */
    private SecurityBinding(
            LinearLayout root,
            android.widget.RadioButton radioFiveMinutes,
            android.widget.RadioButton radioImmediately,
            android.widget.RadioButton radioOneMinute,
            android.widget.RadioButton radioThirtyMinutes,
            android.widget.RadioGroup radioGroupLockAfter,
            android.widget.RadioGroup radioGroupAutodelete,
            android.widget.RadioButton rbAutodel10sec,
            android.widget.RadioButton rbAutodel30sec,
            android.widget.RadioButton rbAutodel5sec,
            android.widget.RadioButton rbAutodelNever,
            android.widget.TextView tv4,
            android.widget.TextView tv5,
            android.widget.TextView tv6,
            android.widget.TextView tv7,
            android.widget.TextView tv88,
            android.widget.TextView tv9,
            androidx.appcompat.widget.SwitchCompat switchUnlockFingerprint,
            androidx.appcompat.widget.SwitchCompat toggleEncryptFiles,
            androidx.appcompat.widget.SwitchCompat toggleEnhancedGroupsPrivacy,
            androidx.appcompat.widget.SwitchCompat toggleHideNumbersInGroups,
            androidx.appcompat.widget.SwitchCompat toggleScreenshotProtection,
            android.widget.TextView tvLockAfter
    ) {
        this.root = root;
        this.radioFiveMinutes = radioFiveMinutes;
        this.radioImmediately = radioImmediately;
        this.radioOneMinute = radioOneMinute;
        this.radioThirtyMinutes = radioThirtyMinutes;
        this.radioGroupLockAfter = radioGroupLockAfter;
        this.radioGroupAutodelete = radioGroupAutodelete;
        this.rbAutodel10sec = rbAutodel10sec;
        this.rbAutodel30sec = rbAutodel30sec;
        this.rbAutodel5sec = rbAutodel5sec;
        this.rbAutodelNever = rbAutodelNever;
        this.tv4 = tv4;
        this.tv5 = tv5;
        this.tv6 = tv6;
        this.tv7 = tv7;
        this.tv88 = tv88;
        this.tv9 = tv9;
        this.switchUnlockFingerprint = switchUnlockFingerprint;
        this.toggleEncryptFiles = toggleEncryptFiles;
        this.toggleEnhancedGroupsPrivacy = toggleEnhancedGroupsPrivacy;
        this.toggleHideNumbersInGroups = toggleHideNumbersInGroups;
        this.toggleScreenshotProtection = toggleScreenshotProtection;
        this.tvLockAfter = tvLockAfter;
    }

    /**
     * Looks up all twenty-two ids in sequence under the given root. On success every field is
     * non-null; on the first null lookup the method throws and no binding is built, so a caller
     * never receives a partly filled instance. For example, if the layout lacked tv88, the lookups
     * through tv7 would pass and the call would fail with a message naming tv88, even if tv9 were
     * also missing.
     */
    public static SecurityBinding bind(View view) {
        int id;

        id = xyz.garvira.vxm.R.id.btn_radio_five_minutes;
        // The assignment throws ClassCastException if the layout gives this id to a view of another
        // type. The null check only catches a view that is absent.
        android.widget.RadioButton radioFiveMinutes  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (radioFiveMinutes == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.btn_radio_immediately;
        android.widget.RadioButton radioImmediately  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (radioImmediately == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.btn_radio_one_minute;
        android.widget.RadioButton radioOneMinute  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (radioOneMinute == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.btn_radio_thirty_minutes;
        android.widget.RadioButton radioThirtyMinutes  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (radioThirtyMinutes == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.radio_group_lock_after;
        android.widget.RadioGroup radioGroupLockAfter  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (radioGroupLockAfter == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.radiogroup_autodelete;
        android.widget.RadioGroup radioGroupAutodelete  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (radioGroupAutodelete == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.rb_autodel_10sec;
        android.widget.RadioButton rbAutodel10sec  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (rbAutodel10sec == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.rb_autodel_30sec;
        android.widget.RadioButton rbAutodel30sec  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (rbAutodel30sec == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.rb_autodel_5sec;
        android.widget.RadioButton rbAutodel5sec  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (rbAutodel5sec == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.rb_autodel_never;
        android.widget.RadioButton rbAutodelNever  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (rbAutodelNever == null) throw missingId(view, id);

        // The switches are checked before the six tv fields, so a missing switch is reported ahead
        // of any missing text view.
        id = xyz.garvira.vxm.R.id.switch_unlock_fingerprint;
        androidx.appcompat.widget.SwitchCompat switchUnlockFingerprint  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (switchUnlockFingerprint == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.toggle_encryptfiles;
        androidx.appcompat.widget.SwitchCompat toggleEncryptFiles  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (toggleEncryptFiles == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.toggle_enhancedgroupsprivacy;
        androidx.appcompat.widget.SwitchCompat toggleEnhancedGroupsPrivacy  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (toggleEnhancedGroupsPrivacy == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.toggle_hidenumbersingroups;
        androidx.appcompat.widget.SwitchCompat toggleHideNumbersInGroups  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (toggleHideNumbersInGroups == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.toggle_screenshotprotection;
        androidx.appcompat.widget.SwitchCompat toggleScreenshotProtection  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (toggleScreenshotProtection == null) throw missingId(view, id);

        // The tv ids are checked in the order tv4, tv5, tv6, tv7, tv88, tv9, which matches their
        // field order.
        id = xyz.garvira.vxm.R.id.tv4;
        android.widget.TextView tv4  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (tv4 == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv5;
        android.widget.TextView tv5  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (tv5 == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv6;
        android.widget.TextView tv6  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (tv6 == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv7;
        android.widget.TextView tv7  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (tv7 == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv88;
        android.widget.TextView tv88  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (tv88 == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv9;
        android.widget.TextView tv9  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (tv9 == null) throw missingId(view, id);

        // tv_lock_after is checked last, matching its place at the end of the fields, so its
        // absence surfaces only once the other twenty-one ids are found.
        id = xyz.garvira.vxm.R.id.tv_lock_after;
        android.widget.TextView tvLockAfter  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (tvLockAfter == null) throw missingId(view, id);

        // The cast to LinearLayout happens only here, after all lookups, so a root of another type
        // passes every check above and then fails with ClassCastException.
        return new SecurityBinding((LinearLayout) view, radioFiveMinutes, radioImmediately, radioOneMinute, radioThirtyMinutes, radioGroupLockAfter, radioGroupAutodelete, rbAutodel10sec, rbAutodel30sec, rbAutodel5sec, rbAutodelNever, tv4, tv5, tv6, tv7, tv88, tv9, switchUnlockFingerprint, toggleEncryptFiles, toggleEnhancedGroupsPrivacy, toggleHideNumbersInGroups, toggleScreenshotProtection, tvLockAfter);
    }

    /**
     * Passes false to the inflater so the new root gets layout params from parent without being
     * attached, and attaching is done by addView only when attachToParent is true. With
     * attachToParent true, parent must be non-null or addView throws NullPointerException. The
     * view is added before bind runs, so if bind throws the root is already inside parent.
     */
    public static SecurityBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(xyz.garvira.vxm.R.layout.fragment_security, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public LinearLayout getRoot() { return root; }

    /**
     * Returns the exception without throwing it, so each caller writes "throw missingId(...)" and
     * the branch visibly ends. The name has the form "package:type/entry", for example
     * "xyz.garvira.vxm:id/tv_lock_after". An id unknown to the view's resources makes
     * getResourceName throw Resources.NotFoundException instead.
     */
    private static NullPointerException missingId(View root, int id) {
        String name = root.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
