/*
 * Lists the contact users stored by RealmManager and, when READ_CONTACTS is granted, starts a
 * contact sync in the background. Taps come back through UserActionListener: a row opens a chat,
 * and a photo opens the profile photo.
 */
package xyz.garvira.vxm.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.RealmManager;
import io.reactivex.disposables.CompositeDisposable;
import ui.adapters.UserListAdapter;
import xyz.garvira.vxm.R;
import xyz.garvira.vxm.activities.main.messaging.ChatActivity;
import xyz.garvira.vxm.model.realms.User;
import xyz.garvira.vxm.utils.ContactHelper;

/**
 * The device's contacts who use the app, synced again on opening when contacts may be read. A tap
 * opens the chat with the contact, a tap on the photo the contact's profile photo.
 */
public class NewChatActivity extends AppCompatActivity implements UserListAdapter.UserActionListener {
    /**
     * Holds the sync subscription so that onDestroy can cancel it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_chat);
        RecyclerView list = findViewById(R.id.rv_users);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The list comes from what is already stored; it does not wait for the sync.
        list.setAdapter(new UserListAdapter(RealmManager.getInstance().getContactUsers(), true, this));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Without the permission no sync runs; on completion nothing more is done, and errors
            // are only printed.
            disposables.add(ContactHelper.syncContacts(true).subscribe(() -> { }, Throwable::printStackTrace));
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing stops a sync that is still running when the screen goes away.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onUserClick(User user) {
        startActivity(new Intent(this, ChatActivity.class).putExtra("uid", user.getUid()));
        // Finishing means Back from the chat skips this list.
        finish();
    }

    @Override
    public void onPhotoClick(User user) {
        startActivity(new Intent(this, ProfilePhotoActivity.class).putExtra("uid", user.getUid()));
    }
}
