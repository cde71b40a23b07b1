/*
 * Reads the invite key from the opening link, resolves it to a group id through InviteLinks, then
 * loads that group's info once from Firebase. Each member is shown from local storage, from
 * AppSession, or as a bare User holding only the uid, and joining opens the group's chat.
 */
package xyz.garvira.vxm.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.BaseActivity
import app.chat.FirebaseRefs
import app.chat.InviteLinks
import app.chat.RealmManager
import app.observers.AppSession
import app.observers.GroupRepository
import db.observeSingleValue
import io.reactivex.Maybe
import ui.adapters.GroupUsersAdapter
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.main.messaging.ChatActivity
import xyz.garvira.vxm.model.realms.User

/** Opened by a group's invite link, http://<group_invite_host>/<invite key>: the group, its members (known ones as stored here), and joining it. */
class JoinGroupActivity : BaseActivity() {

    override fun requiresLockscreen() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_group)
        // The title shows the invalid-link text until the group's name arrives, so a missing key
        // or an unknown key leaves it that way.
        val name = findViewById<TextView>(R.id.tv_group_name).apply { setText(R.string.invite_link_invalid) }
        // The key is the link's last path segment: a link ending in /k1 gives "k1".
        val key = intent.data?.lastPathSegment ?: return
        InviteLinks.readInviteGroupId(key, object : InviteLinks.GroupIdCallback {
            override fun onFound(groupId: String) = show(groupId, name)
            override fun onMissing() {}
        })
    }

    private fun show(groupId: String, name: TextView) {
        // Maybe.concat subscribes to the members one after another in snapshot order, and
        // defaultIfEmpty ensures every member yields one entry, so the list lines up one-to-one
        // with the group's members.
        disposables.add(FirebaseRefs.groupInfo.child(groupId).observeSingleValue().flatMapSingle { info ->
            name.text = info.child("name").value as String?
            Maybe.concat(info.child("members").children.map { m ->
                RealmManager.getInstance().getUser(m.key)?.let { Maybe.just(it) } ?: AppSession.getUser(m.key!!).defaultIfEmpty(User().apply { uid = m.key })
            }).toList()
        }.subscribe({ members ->
            findViewById<RecyclerView>(R.id.rv_group_users).apply { layoutManager = LinearLayoutManager(context); adapter = GroupUsersAdapter(members, context) }
            // Joining becomes possible only after the member list has been shown, and it uses the
            // group id found from the key.
            findViewById<Button>(R.id.btn_join_group).apply { isEnabled = true; setOnClickListener { join(groupId) } }
        }, {}))
    }

    private fun join(groupId: String) = disposables.add(GroupRepository().joinGroup(groupId).subscribe({
        // The group's chat is opened by its group id as "uid".
        startActivity(Intent(this, ChatActivity::class.java).putExtra("uid", groupId))
        finish()
    }, { Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show() }))
}
