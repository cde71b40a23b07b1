/*
 * Keeps the picked members in one list shared with the horizontal SelectedUsersAdapter, so adding
 * or removing a user only needs a notify to redraw it. Creating the group checks the name, then
 * the members, then subscribes to GroupRepository and opens the new group's chat on success.
 */
package xyz.garvira.vxm.activities

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.BaseActivity
import app.chat.RealmManager
import app.observers.GroupRepository
import ui.adapters.SelectedUsersAdapter
import ui.adapters.UserListAdapter
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.main.messaging.ChatActivity
import xyz.garvira.vxm.model.realms.User

/** A new group: members tapped in the contacts (shown above, each removable) and a name; then its chat opens. */
class NewGroupActivity : BaseActivity(), UserListAdapter.UserActionListener, SelectedUsersAdapter.UserRemovedListener {
    /**
     * This same list instance is given to the selected-users adapter, which reads it directly.
     */
    private val selected = ArrayList<User>()
    private lateinit var chosen: SelectedUsersAdapter

    override fun requiresLockscreen() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_group)
        chosen = SelectedUsersAdapter(selected, this, this)
        findViewById<RecyclerView>(R.id.rv_selected_users).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = chosen
        }
        findViewById<RecyclerView>(R.id.rv_users).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = UserListAdapter(RealmManager.getInstance().getContactUsers(), true, this@NewGroupActivity)
        }
        findViewById<android.view.View>(R.id.btn_create_group).setOnClickListener { create() }
    }

    private fun create() {
        val name = findViewById<EditText>(R.id.et_group_name)
        // A blank name, such as "   ", marks the field with an error and stops.
        if (name.text.isBlank()) return name.setError(getString(R.string.group_name))
        // With no members picked, nothing happens and no message is shown.
        if (selected.isEmpty()) return
        // The name is trimmed first: "  Team " becomes "Team".
        disposables.add(GroupRepository().createGroup(name.text.toString().trim(), selected).subscribe({
            startActivity(Intent(this, ChatActivity::class.java).putExtra("uid", it.uid))
            finish()
        }, { Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show() }))
    }

    override fun onUserClick(user: User) {
        // Tapping someone already picked is ignored (by User equality), so the list holds no
        // duplicates.
        if (!selected.contains(user)) selected.add(user)
        chosen.notifyDataSetChanged()
    }

    /**
     * A tap on the photo also picks the user.
     */
    override fun onPhotoClick(user: User) = onUserClick(user)

    override fun onUserRemoved(user: User) {
        selected.remove(user)
        chosen.notifyDataSetChanged()
    }
}
