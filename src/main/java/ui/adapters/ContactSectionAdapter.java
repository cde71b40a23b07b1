/*
 * Takes every constructor argument of ForwardContactAdapter and passes them on unchanged, adding
 * no behaviour of its own.
 */
package ui.adapters;

import android.content.Context;

import io.realm.OrderedRealmCollection;

import java.util.List;

public class ContactSectionAdapter extends ForwardContactAdapter {

    public ContactSectionAdapter(OrderedRealmCollection users, List selectedUsers, List preselectedUsers, boolean broadcast, boolean updateOnChange, Context context, ForwardSelectionListener listener) {
        super(users, selectedUsers, preselectedUsers, broadcast, updateOnChange, context, listener);
    }
}
