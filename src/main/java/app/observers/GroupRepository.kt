/*
 * Keeps groups in step across the database, Realm and the group's message stream. A change writes
 * the database, posts a group event as a group message, and reads the group again with
 * fetchAndCreateGroup, so the local User matches. Steps run in the order they are joined with
 * andThen or flatMap. So removeMember and exitGroup post their event while the user is still
 * listed, before leave clears them. uploadPhoto stores the storage path from the upload metadata
 * as the photo and posts PHOTO_CHANGED with show off.
 */
package app.observers

import android.net.Uri
import app.chat.FirebaseRefs
import app.chat.RealmManager
import db.observeSingleValue
import db.setDatabaseValue
import db.updateDatabaseChildren
import db.uploadFile
import keybackup.E2eCrypto
import io.reactivex.Completable
import io.reactivex.Single
import xyz.garvira.vxm.model.realms.GroupEvent
import xyz.garvira.vxm.model.realms.RealmGroup
import xyz.garvira.vxm.model.realms.User
import java.io.File

/**
 * Groups as the database keeps them: groupInfo/<groupId> = {name, photo, thumbImg, ownerId,
 * members: {uid: true}, admins: {uid: true}}. Locally a group is a User whose uid is the group id.
 */
class GroupRepository {

    /** Reads the group and stores it as its User, inactive when the signed-in user left it. */
    fun fetchAndCreateGroup(groupId: String): Single<User> =
        FirebaseRefs.groupInfo.child(groupId).observeSingleValue().toSingle().map { info ->
            val db = RealmManager.getInstance()
            // Members are resolved from Realm where known, and otherwise become a bare User with
            // only its uid. Admins are kept as uids only.
            val group = RealmGroup().apply {
                this.groupId = groupId
                ownerId = info.child("ownerId").value as String?
                info.child("members").children.forEach { m -> members.add(db.getUser(m.key) ?: User().apply { uid = m.key }) }
                info.child("admins").children.forEach { adminsUids.add(it.key) }
                isActive = members.any { it.uid == AppSession.uid }
            }
            // The stored User reuses the group id as its uid, takes its name, photo and thumbImg
            // from the node, and is saved before the key step.
            User().apply {
                uid = groupId
                userName = info.child("name").value as String?
                photo = info.child("photo").value as String?
                thumbImg = info.child("thumbImg").value as String?
                isGroupBool = true
                this.group = group
                db.saveUser(this)
                // The group's key for files: its owner's app seals it for the members of now.
                if (group.isActive && group.ownerId == AppSession.uid) runCatching { E2eCrypto.shareGroupKey(groupId, group.members.map { it.uid }) }
            }
        }

    /** A new group of mine: written where each member's app reads new groups, stored here, and its event sent. */
    fun createGroup(name: String, members: List<User>): Single<User> {
        // push() makes a new key locally before any write, so the id can be used in every path
        // below.
        val groupId = FirebaseRefs.groupInfo.push().key!!
        val me = AppSession.uid
        val writes = hashMapOf<String, Any?>("groupInfo/$groupId" to mapOf("name" to name, "ownerId" to me,
            "members" to (members.map { it.uid } + me).associateWith { true }, "admins" to mapOf(me to true)))
        // newGroups entries go only to the listed members, not to me.
        members.forEach { writes["newGroups/${it.uid}/$groupId"] = mapOf("groupId" to groupId) }
        // The CREATED event is posted after the group is stored, because postEvent with show reads
        // the group's User from Realm.
        return FirebaseRefs.mainRef.updateDatabaseChildren(writes).andThen(fetchAndCreateGroup(groupId))
            .flatMap { postEvent(groupId, GroupEvent(me, GroupEvent.CREATED, null)).toSingleDefault(it) }
    }

    /** An admin adds users: each one's app gets the group, each member the event. */
    fun addMembers(groupId: String, users: List<User>): Completable {
        val writes = HashMap<String, Any?>()
        // Each added user gets both the member flag and a newGroups entry in the same update.
        users.forEach { writes["groupInfo/$groupId/members/${it.uid}"] = true; writes["newGroups/${it.uid}/$groupId"] = mapOf("groupId" to groupId) }
        // Events are posted one per user, in sequence, and then the group is read again.
        return FirebaseRefs.mainRef.updateDatabaseChildren(writes)
            .andThen(Completable.concat(users.map { postEvent(groupId, GroupEvent(AppSession.uid, GroupEvent.ADDED, it.uid)) }))
            .andThen(refresh(groupId))
    }

    /** An admin removes a member, who is told first. */
    fun removeMember(groupId: String, uid: String): Completable =
        postEvent(groupId, GroupEvent(AppSession.uid, GroupEvent.REMOVED, uid)).andThen(leave(groupId, uid)).andThen(refresh(groupId))

    fun makeAdmin(groupId: String, uid: String): Completable = FirebaseRefs.groupInfo.child(groupId).child("admins").child(uid)
        .setDatabaseValue(true).andThen(postEvent(groupId, GroupEvent(AppSession.uid, GroupEvent.ADMIN, uid))).andThen(refresh(groupId))

    /** The user joins through an invite link; the group is stored here. */
    fun joinGroup(groupId: String): Single<User> = FirebaseRefs.groupInfo.child(groupId).child("members").child(AppSession.uid)
        .setDatabaseValue(true).andThen(fetchAndCreateGroup(groupId))
        .flatMap { postEvent(groupId, GroupEvent(AppSession.uid, GroupEvent.JOINED, null)).toSingleDefault(it) }

    /**
     * Sends an event to the group's members as a message of the group (groups/<groupId>/<id>); with
     * show it is in my chat too.
     */
    fun postEvent(groupId: String, event: GroupEvent, show: Boolean = true): Completable = Completable.defer {
        // With show, the message is made from the stored group User. Without it, toMessage builds
        // the message from the id alone. Wrapping this in defer delays the Realm lookup until
        // subscribe.
        val message = if (show) event.createGroupEvent(RealmManager.getInstance().getUser(groupId), null) else event.toMessage(groupId, null)
        FirebaseRefs.groups.child(groupId).child(message.messageId).setDatabaseValue(message.toMap())
    }

    /**
     * Writing null to both paths deletes the member and admin entries in one update.
     */
    private fun leave(groupId: String, uid: String) =
        FirebaseRefs.groupInfo.child(groupId).updateDatabaseChildren(mapOf("members/$uid" to null, "admins/$uid" to null))

    /**
     * Deferred, so the read happens once the preceding writes complete, not when the chain is
     * assembled.
     */
    private fun refresh(groupId: String) = Completable.defer { fetchAndCreateGroup(groupId).ignoreElement() }

    /** A group event happened: the group is read again. */
    fun updateGroup(groupId: String, event: GroupEvent): Completable = fetchAndCreateGroup(groupId).ignoreElement()

    fun fetchGroupUser(groupId: String) = fetchAndCreateGroup(groupId)

    /** Uploads the group's new photo; its storage path becomes the group's photo. */
    fun uploadPhoto(path: String, groupId: String): Completable =
        FirebaseRefs.storageRef.child("groupPhotos").child("$groupId.jpg").uploadFile(Uri.fromFile(File(path)))
            .flatMapCompletable { FirebaseRefs.groupInfo.child(groupId).child("photo").setDatabaseValue(it.metadata!!.path) }
            .andThen(postEvent(groupId, GroupEvent(AppSession.uid, GroupEvent.PHOTO_CHANGED, null), false))

    /** Takes the user out of the group, the members told first (the caller shows the event here). */
    fun exitGroup(groupId: String, uid: String): Completable =
        postEvent(groupId, GroupEvent(uid, GroupEvent.LEFT, null), false).andThen(leave(groupId, uid))
}
