package ui.adapters;

import android.content.Context;

import io.realm.OrderedRealmCollection;

import java.util.List;

/**
 * Adds no behaviour: every argument goes straight to ForwardContactAdapter.
 */
public class ContactSectionAdapter extends ForwardContactAdapter {

    public ContactSectionAdapter(OrderedRealmCollection users, List contacts, List selectedUsers, boolean showPoints, boolean addLocationIfNeeded, Context context, ForwardSelectionListener listener) {
        super(users, contacts, selectedUsers, showPoints, addLocationIfNeeded, context, listener);
    }
}
