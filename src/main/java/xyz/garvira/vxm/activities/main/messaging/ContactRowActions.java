/*
 * Handles the actions on a contact row in a chat. A click and the message action both open a
 * dialog listing the contact's numbers, which are its tags' labels. Tapping a number strips it,
 * looks up the user on the device with that phone, and opens their chat or shows a toast. A long
 * press fills the dialer with the number as shown. Adding a contact hands the name and every
 * number to the system's insert-contact screen, where the user confirms.
 */
package xyz.garvira.vxm.activities.main.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.chat.RealmManager;
import ui.adapters.ContactDetailsAdapter;
import xyz.garvira.vxm.R;
import xyz.garvira.vxm.model.realms.Tag;
import xyz.garvira.vxm.model.realms.TagGroup;
import xyz.garvira.vxm.model.realms.User;

/**
 * What a chat's contact rows do: show the contact's numbers (a tap on one opens the chat with its
 * user, a long press dials it), and add the contact to the device's contacts.
 */
public class ContactRowActions implements callback.ContactActionListener, listener.ContactActionListener {
    /**
     * This must be an activity context, since it shows an AlertDialog and starts activities
     * without FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context context;

    public ContactRowActions(Context context) {
        this.context = context;
    }

    @Override
    public void onContactClick(TagGroup contact) {
        showNumbers(contact);
    }

    @Override
    public void onMessageContact(TagGroup contact) {
        showNumbers(contact);
    }

    @Override
    public void onAddContact(TagGroup contact) {
        // A null contact does nothing here, and showNumbers ignores it the same way.
        if (contact == null) return;
        // Each tag becomes one phone Data row whose number is the tag's label. A contact with no
        // tags opens the insert screen with only the name filled in.
        ArrayList<ContentValues> numbers = new ArrayList<>();
        for (Tag tag : contact.getTags()) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            row.put(Phone.NUMBER, tag.getLabel());
            numbers.add(row);
        }
        context.startActivity(new Intent(ContactsContract.Intents.Insert.ACTION).setType(ContactsContract.RawContacts.CONTENT_TYPE)
                .putExtra(ContactsContract.Intents.Insert.NAME, contact.getGroupName())
                .putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, numbers));
    }

    private void showNumbers(TagGroup contact) {
        if (contact == null) return;
        ContactDetailsAdapter adapter = new ContactDetailsAdapter(contact.getTags());
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(contact.getGroupName()).setView(list).show();
        // The listener is set after show so its callbacks can capture the dialog and dismiss it.
        adapter.setListener(new ContactDetailsAdapter.ContactDetailsListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only '+' and digits are kept, so "+1 (555) 010-0199" is looked up as
                // "+15550100199". Only a user already stored on this device is found.
                User user = RealmManager.getInstance().fetchUserByPhone(number(contact, position).replaceAll("[^+0-9]", ""));
                dialog.dismiss();
                if (user == null) Toast.makeText(context, R.string.contact_not_on_app, Toast.LENGTH_SHORT).show();
                else context.startActivity(new Intent(context, ChatActivity.class).putExtra("uid", user.getUid()));
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // ACTION_DIAL only fills in the dialer and places no call. The number keeps its
                // original formatting.
                context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number(contact, position))));
            }
        });
    }

    /**
     * The position is the adapter's row index, which matches the tag list the adapter was built
     * from.
     */
    private static String number(TagGroup contact, int position) {
        return contact.getTags().get(position).getLabel();
    }
}
