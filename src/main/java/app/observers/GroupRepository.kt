package app.observers

import android.net.Uri
import app.chat.FirebaseRefs
import app.chat.RealmManager
import db.observeSingleValue
import db.setDatabaseValue
import db.uploadFile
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
            val group = RealmGroup().apply {
                this.groupId = groupId
                ownerId = info.child("ownerId").value as String?
                info.child("members").children.forEach { m -> members.add(db.getUser(m.key) ?: User().apply { uid = m.key }) }
                info.child("admins").children.forEach { adminsUids.add(it.key) }
                isActive = members.any { it.uid == AppSession.uid }
            }
            User().apply {
                uid = groupId
                userName = info.child("name").value as String?
                photo = info.child("photo").value as String?
                thumbImg = info.child("thumbImg").value as String?
                isGroupBool = true
                this.group = group
                db.saveUser(this)
            }
        }

    /** A group event happened: the group is read again. */
    fun updateGroup(groupId: String, event: GroupEvent): Completable = fetchAndCreateGroup(groupId).ignoreElement()

    fun fetchGroupUser(groupId: String) = fetchAndCreateGroup(groupId)

    /** Uploads the group's new photo; its storage path becomes the group's photo. */
    fun uploadPhoto(path: String, groupId: String): Completable =
        FirebaseRefs.storageRef.child("groupPhotos").child("$groupId.jpg").uploadFile(Uri.fromFile(File(path)))
            .flatMapCompletable { FirebaseRefs.groupInfo.child(groupId).child("photo").setDatabaseValue(it.metadata!!.path) }

    /** Takes the user out of the group's members. */
    fun exitGroup(groupId: String, uid: String): Completable =
        FirebaseRefs.groupInfo.child(groupId).child("members").child(uid).setDatabaseValue(null)
}
