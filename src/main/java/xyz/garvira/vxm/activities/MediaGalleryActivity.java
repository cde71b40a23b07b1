/*
 * Shows a chat's media messages from RealmManager in a three-column grid that refreshes whenever
 * those results change. The adapter drives selection mode through the public methods here:
 * startSelectionMode, updateSelectedCount and exitSelectionMode. The delete menu item is visible
 * only in that mode, and it deletes after a confirmation.
 */
package xyz.garvira.vxm.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.RealmManager;
import dialogs.ConfirmDialog;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import ui.adapters.MediaGalleryAdapter;
import xyz.garvira.vxm.R;
import xyz.garvira.vxm.model.realms.Message;
import xyz.garvira.vxm.model.realms.User;

/** The images and videos of the chat with "uid" in a grid: a tap opens one, a long press selects, to delete. */
public class MediaGalleryActivity extends AppCompatActivity {
    private User user;
    private RealmResults<Message> media;
    private MediaGalleryAdapter adapter;
    private boolean selectionMode;
    /**
     * Kept as a field so that the same listener instance can be removed in onDestroy; any change
     * redraws the whole grid.
     */
    private final RealmChangeListener<RealmResults<Message>> onChange = results -> adapter.notifyDataSetChanged();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = RealmManager.getInstance().getUser(getIntent().getStringExtra("uid"));
        // An unknown uid closes the screen before media is loaded, leaving media null.
        if (user == null) {
            finish();
            return;
        }
        setTitle(user.getProperUserName());
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        media = RealmManager.getInstance().getMediaMessages(user.getUid());
        adapter = new MediaGalleryAdapter(this, media);
        grid.setAdapter(adapter);
        setContentView(grid);
        // Registered after the adapter is set, so every later change refreshes a grid that is
        // already attached.
        media.addChangeListener(onChange);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the early finish for an unknown uid.
        if (media != null) media.removeChangeListener(onChange);
    }

    /** Whose chat this is (getUser is Context's own name, so this one is named apart). */
    public User getChatUser() {
        return user;
    }

    public boolean isInSelectionMode() {
        return selectionMode;
    }

    public void startSelectionMode() {
        selectionMode = true;
        // Rebuilding the menu runs onPrepareOptionsMenu, which now shows the delete item.
        invalidateOptionsMenu();
    }

    public void updateSelectedCount(int count) {
        // In selection mode the title shows just the count, for example "3".
        setTitle(String.valueOf(count));
    }

    public void exitSelectionMode() {
        selectionMode = false;
        // The selection is cleared before the title and menu are restored, so the grid leaves no
        // items marked.
        adapter.clearSelection();
        setTitle(user.getProperUserName());
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.delete_item, 0, R.string.delete).setIcon(R.drawable.ic_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The delete item exists from the start but is shown only while selectionMode is true.
        menu.findItem(R.id.delete_item).setVisible(selectionMode);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.delete_item) return super.onOptionsItemSelected(item);
        ConfirmDialog dialog = new ConfirmDialog(this, true);
        // The dialog's boolean is handed unchanged to deleteSelected, then selection mode ends.
        dialog.setOnConfirmListener(deleteMedia -> {
            adapter.deleteSelected(deleteMedia);
            exitSelectionMode();
        });
        dialog.show();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode; only a second press closes the screen.
        if (selectionMode) exitSelectionMode();
        else super.onBackPressed();
    }
}
