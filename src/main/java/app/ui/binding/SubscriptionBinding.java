/*
 * Binds the fragment_subscription layout, whose root is a FrameLayout, to twelve views: two
 * Buttons, a LinearLayout, a ProgressBar and eight TextViews. inflate builds the tree from the
 * layout resource, attaches it on request and passes it to bind, which resolves every id once and
 * keeps the views in final fields. getRoot returns a FrameLayout, so changing the layout's root
 * type requires changing the cast in bind and the field type here together.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * View binding for the fragment_subscription layout.
 */
public final class SubscriptionBinding {
    /**
     * Typed FrameLayout; bind casts the root to it after the child lookups, so the layout's top
     * element must be a FrameLayout or a subclass.
     */
    private final FrameLayout root;

    public final android.widget.Button changeSubscriptionButton;
    public final android.widget.Button manageSubscriptionsButton;
    /**
     * The LinearLayout under layout_data and the ProgressBar under progress are held beside the
     * text views; this class only stores them and sets no visibility on either.
     */
    public final android.widget.LinearLayout layoutData;
    public final android.widget.ProgressBar progressBar;
    /**
     * The eight TextViews follow the alphabetical order of their ids, which is also the order bind
     * checks them in; tv_group_call_participants sorts before tv_group_calls_minutes because the
     * underscore precedes the letter s.
     */
    public final android.widget.TextView expiresAtText;
    public final android.widget.TextView groupCallParticipantsText;
    public final android.widget.TextView groupCallsMinutesText;
    public final android.widget.TextView groupMinutesRemainingText;
    public final android.widget.TextView oneToOneCallsText;
    public final android.widget.TextView oneToOneMinutesRemainingText;
    public final android.widget.TextView planText;
    public final android.widget.TextView subscribedAtText;

    /**
     * Private; the root and all twelve views are stored unchanged, in the same order as bind
     * passes them.
     */
    private SubscriptionBinding(
            FrameLayout root,
            android.widget.Button changeSubscriptionButton,
            android.widget.Button manageSubscriptionsButton,
            android.widget.LinearLayout layoutData,
            android.widget.ProgressBar progressBar,
            android.widget.TextView expiresAtText,
            android.widget.TextView groupCallParticipantsText,
            android.widget.TextView groupCallsMinutesText,
            android.widget.TextView groupMinutesRemainingText,
            android.widget.TextView oneToOneCallsText,
            android.widget.TextView oneToOneMinutesRemainingText,
            android.widget.TextView planText,
            android.widget.TextView subscribedAtText
    ) {
        this.root = root;
        this.changeSubscriptionButton = changeSubscriptionButton;
        this.manageSubscriptionsButton = manageSubscriptionsButton;
        this.layoutData = layoutData;
        this.progressBar = progressBar;
        this.expiresAtText = expiresAtText;
        this.groupCallParticipantsText = groupCallParticipantsText;
        this.groupCallsMinutesText = groupCallsMinutesText;
        this.groupMinutesRemainingText = groupMinutesRemainingText;
        this.oneToOneCallsText = oneToOneCallsText;
        this.oneToOneMinutesRemainingText = oneToOneMinutesRemainingText;
        this.planText = planText;
        this.subscribedAtText = subscribedAtText;
    }

    /**
     * Looks up the twelve views in a fixed order and stops at the first id whose lookup returns
     * null. Each assignment throws ClassCastException if the view under that id has a different type,
     * for example if btn_change_subscription is not a Button.
     */
    public static SubscriptionBinding bind(View view) {
        int id;

        id = xyz.garvira.vxm.R.id.btn_change_subscription;
        android.widget.Button changeSubscriptionButton  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (changeSubscriptionButton == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.btn_manage_subscriptions;
        android.widget.Button manageSubscriptionsButton  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (manageSubscriptionsButton == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.layout_data;
        android.widget.LinearLayout layoutData  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (layoutData == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.progress;
        android.widget.ProgressBar progressBar  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (progressBar == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_expires_at;
        android.widget.TextView expiresAtText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (expiresAtText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_group_call_participants;
        android.widget.TextView groupCallParticipantsText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (groupCallParticipantsText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_group_calls_minutes;
        android.widget.TextView groupCallsMinutesText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (groupCallsMinutesText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_group_minutes_remaining;
        android.widget.TextView groupMinutesRemainingText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (groupMinutesRemainingText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_one_to_one_calls;
        android.widget.TextView oneToOneCallsText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (oneToOneCallsText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_one_to_one_minutes_remaining;
        android.widget.TextView oneToOneMinutesRemainingText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (oneToOneMinutesRemainingText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_plan;
        android.widget.TextView planText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (planText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_subscribed_at;
        android.widget.TextView subscribedAtText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (subscribedAtText == null) throw missingId(view, id);

        // By this point all twelve lookups have returned a view, and the cast of the root is the
        // last step that can fail.
        return new SubscriptionBinding((FrameLayout) view, changeSubscriptionButton, manageSubscriptionsButton, layoutData, progressBar, expiresAtText, groupCallParticipantsText, groupCallsMinutesText, groupMinutesRemainingText, oneToOneCallsText, oneToOneMinutesRemainingText, planText, subscribedAtText);
    }

    /**
     * Inflates detached so the root still gets layout params from parent, adds it only when
     * attachToParent is true, and then binds. With attachToParent true, parent must be non-null,
     * and a failing bind leaves the root already added.
     */
    public static SubscriptionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(xyz.garvira.vxm.R.layout.fragment_subscription, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Returns the same object that bind received, typed as FrameLayout.
     */
    public FrameLayout getRoot() { return root; }

    /**
     * The message names the resource in "package:type/entry" form, for example
     * "xyz.garvira.vxm:id/progress". The caller throws it.
     */
    private static NullPointerException missingId(View root, int id) {
        String name = root.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
