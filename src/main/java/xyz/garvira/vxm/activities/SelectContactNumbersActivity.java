/*
 * Lists the passed-in contacts with every group expanded, and on send converts the picked numbers
 * into contacts and returns them. A send with nothing picked keeps the screen open with no result.
 */
package xyz.garvira.vxm.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import hb.ContactGroup;
import ui.adapters.ContactPickerAdapter;
import xyz.garvira.vxm.R;
import xyz.garvira.vxm.utils.ContactHelper;

/**
 * Picks which numbers of the contacts given as "contactList" to send. Returns RESULT_OK with the
 * contacts that have a picked number, each with only those numbers, as "contactList".
 */
public class SelectContactNumbersActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact_numbers);
        // The same list instance backs the adapter, so the pick state can be read from it on send.
        List<ContactGroup> contacts = getIntent().getParcelableArrayListExtra("contactList");
        ContactPickerAdapter adapter = new ContactPickerAdapter(contacts);
        RecyclerView list = findViewById(R.id.rv_contact_numbers);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // Expanding every group shows all numbers at once, so the user does not have to open each
        // contact.
        adapter.expandAllGroups();
        findViewById(R.id.fab_send).setOnClickListener(v -> {
            // A new ArrayList copy of the contacts is passed to the conversion.
            List<ContactGroup> picked = ContactHelper.selectedGroupsToContacts(new ArrayList<>(contacts));
            // Without any picked number the screen stays open and no result is set.
            if (picked.isEmpty()) return;
            // putParcelableArrayListExtra requires an ArrayList, hence the wrap around the
            // returned List.
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("contactList", new ArrayList<>(picked)));
            finish();
        });
    }
}
