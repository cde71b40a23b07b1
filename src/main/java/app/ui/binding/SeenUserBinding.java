/*
 * Binds a ConstraintLayout list item to two TextViews and a CircleImageView found by the ids
 * tv_seen_time, tv_username and user_img. bind checks them in that order, throwing a
 * NullPointerException from missingId for the first absent id, then casts the root and keeps every
 * view in a final field.
 */
package app.ui.binding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * View binding for a list item showing a user and when they were seen.
 */
public final class SeenUserBinding {
    private final ConstraintLayout root;

    public final android.widget.TextView seenTimeText;
    public final android.widget.TextView usernameText;
    public final de.hdodenhof.circleimageview.CircleImageView userImage;

    private SeenUserBinding(
            ConstraintLayout root,
            android.widget.TextView seenTimeText,
            android.widget.TextView usernameText,
            de.hdodenhof.circleimageview.CircleImageView userImage
    ) {
        this.root = root;
        this.seenTimeText = seenTimeText;
        this.usernameText = usernameText;
        this.userImage = userImage;
    }

    /**
     * Takes an item view that is already inflated; only views beneath the root are searched, not
     * the root's own id.
     */
    public static SeenUserBinding bind(View view) {
        int id;

        id = xyz.garvira.vxm.R.id.tv_seen_time;
        android.widget.TextView seenTimeText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (seenTimeText == null) throw missingId(view, id);

        id = xyz.garvira.vxm.R.id.tv_username;
        android.widget.TextView usernameText  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (usernameText == null) throw missingId(view, id);

        // The view under user_img has to be a CircleImageView; a plain ImageView under this id
        // fails the assignment with ClassCastException rather than the null check.
        id = xyz.garvira.vxm.R.id.user_img;
        de.hdodenhof.circleimageview.CircleImageView userImage  = androidx.viewbinding.ViewBindings.findChildViewById(view, id);
        if (userImage == null) throw missingId(view, id);

        // The root is cast to ConstraintLayout only after all three lookups succeed.
        return new SeenUserBinding((ConstraintLayout) view, seenTimeText, usernameText, userImage);
    }

    public ConstraintLayout getRoot() { return root; }

    private static NullPointerException missingId(View root, int id) {
        String name = root.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
