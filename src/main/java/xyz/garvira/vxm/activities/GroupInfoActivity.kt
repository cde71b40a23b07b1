/*
 * Loads the group from RealmManager once, and show() redraws its name, participants and admin-only
 * controls from it. Every member change goes through GroupRepository as a Completable, and run()
 * redraws on success or shows a toast on failure. Exiting differs: it updates local storage,
 * records a LEFT event and closes the screen. The invite link is fetched only while its text is
 * empty, so redraws after member changes keep the link already shown.
 */
package xyz.garvira.vxm.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.BaseActivity
import app.chat.InviteLinks
import app.chat.RealmManager
import app.observers.AppSession
import app.observers.GroupRepository
import io.reactivex.Completable
import ui.adapters.ParticipantsAdapter
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.main.messaging.ChatActivity
import xyz.garvira.vxm.model.realms.GroupEvent
import xyz.garvira.vxm.model.realms.User

/**
 * A group's info, opened with its "uid": name and participants (admins tagged). Its admins see the
 * invite link, add members, and on a long press remove a member or make one admin. A tap opens the
 * member's chat; the user may exit the group.
 */
class GroupInfoActivity : BaseActivity(), ParticipantsAdapter.ParticipantActionListener {
    private val repository = GroupRepository()
    private lateinit var group: User
    /**
     * Read from group on every use rather than cached, so each show() sees whatever group.group
     * holds at that moment.
     */
    private val info get() = group.group

    override fun requiresLockscreen() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no stored user for "uid", or a user without a group, the screen closes before any
        // layout is set.
        group = RealmManager.getInstance().getUser(intent.getStringExtra("uid"))?.takeIf { it.group != null } ?: return finish()
        setContentView(R.layout.activity_group_info)
        findViewById<RecyclerView>(R.id.rv_participants).layoutManager = LinearLayoutManager(this)
        findViewById<View>(R.id.btn_add_members).setOnClickListener { startActivityForResult(Intent(this, ForwardActivity::class.java), ADD_MEMBERS) }
        findViewById<View>(R.id.btn_exit_group).setOnClickListener {
            AlertDialog.Builder(this).setMessage(R.string.exit_group).setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes) { _, _ -> exitGroup() }.show()
        }
        findViewById<TextView>(R.id.tv_invite_link).setOnClickListener {
            // Shares the link exactly as displayed, through the system chooser.
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, (it as TextView).text.toString()), null))
        }
        show()
    }

    /**
     * Admin rights count only while the group is active and AppSession.isAdmin accepts its admin
     * list.
     */
    private fun isAdmin() = info.isActive && AppSession.isAdmin(info.adminsUids)

    private fun show() {
        findViewById<TextView>(R.id.tv_group_name).text = group.properUserName
        // A new adapter is built on every redraw, so the list reflects the current admins and
        // members.
        findViewById<RecyclerView>(R.id.rv_participants).adapter = ParticipantsAdapter(this, info.adminsUids, info.members, this)
        val admin = if (isAdmin()) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btn_add_members).visibility = admin
        // The exit button depends only on the group being active, not on admin rights.
        findViewById<View>(R.id.btn_exit_group).visibility = if (info.isActive) View.VISIBLE else View.GONE
        val link = findViewById<TextView>(R.id.tv_invite_link).apply { visibility = admin }
        // The lookup runs only for admins whose link is still blank; on success the link view gets
        // the built URL, and on failure a toast appears and the link stays empty, so a later
        // show() tries again.
        if (isAdmin() && link.text.isEmpty()) InviteLinks.resolveInvite(group.uid, object : InviteLinks.LookupCallback {
            override fun onResult(inviteKey: String) { link.text = InviteLinks.buildInviteUrl(inviteKey) }
            override fun onFailure() = error()
        })
    }

    private fun error() = Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()

    /**
     * The subscription is added to disposables; on completion the whole screen is redrawn from the
     * group.
     */
    private fun run(action: Completable) = disposables.add(action.subscribe({ show() }, { error() }))

    override fun onParticipantClick(user: User, view: View) {
        startActivity(Intent(this, ChatActivity::class.java).putExtra("uid", user.uid))
    }

    override fun onParticipantLongClick(user: User, view: View) {
        // Long presses do nothing for non-admins.
        if (!isAdmin()) return
        // make_admin is dropped for members who are already admins, so the list is [remove] or
        // [remove, make admin]; index 0 therefore always means remove and index 1 means make
        // admin.
        val actions = listOfNotNull(R.string.remove_member, R.string.make_admin.takeIf { user.uid !in info.adminsUids })
        AlertDialog.Builder(this).setTitle(user.properUserName).setItems(actions.map { getString(it) }.toTypedArray()) { _, which ->
            run(if (which == 0) repository.removeMember(group.uid, user.uid) else repository.makeAdmin(group.uid, user.uid))
        }.show()
    }

    /** The users picked in ForwardActivity who are not members yet are added. */
    @Deprecated("Activity results")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK answer to the add-members request is handled.
        if (requestCode != ADD_MEMBERS || resultCode != Activity.RESULT_OK) return
        // Picked groups and users already in members (by User equality) are filtered out; for
        // example, picking a group, an existing member and one new user adds just that user, and
        // no call is made if none remain.
        val users = data?.getParcelableArrayListExtra<User>("data").orEmpty().filter { !it.isGroupBool && it !in info.members }
        if (users.isNotEmpty()) run(repository.addMembers(group.uid, users))
    }

    /**
     * On success the local group is left, a LEFT event is recorded and the screen closes; on
     * failure a toast appears and the screen stays open.
     */
    private fun exitGroup() = disposables.add(repository.exitGroup(group.uid, AppSession.uid).subscribe({
        RealmManager.getInstance().exitGroup(group.uid)
        GroupEvent(AppSession.uid, GroupEvent.LEFT, null).createGroupEvent(group, null)
        finish()
    }, { error() }))

    private companion object {
        const val ADD_MEMBERS = 1
    }
}
