/*
 * Gathers the signed-in user's session operations. The companion reads the current Firebase user
 * on every access, and the instance methods read and write that user's Realm copy and database
 * nodes through Rx wrappers. Writes return Completable, one-time reads return Maybe or Single, and
 * restoreSession suspends on a database get. Most paths are built from the companion's uid, so
 * they need a signed-in user.
 */
package app.observers

import android.content.Context
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import app.chat.FirebaseRefs
import app.chat.PreferenceUtils
import app.chat.RealmManager
import app.chat.BitmapUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.ServerValue
import com.google.firebase.storage.StorageReference
import db.awaitTask
import db.downloadUrl
import db.updateDatabaseChildren
import db.uploadFile
import db.observeSingleValue
import db.setDatabaseValue
import io.reactivex.Completable
import db.observeExists
import io.reactivex.Maybe
import io.reactivex.Single
import java.io.File
import java.util.UUID
import xyz.garvira.vxm.model.realms.User

/** The signed-in user (Firebase Auth): the one place the current uid is read from. */
class AppSession {

    class Avatar(val url: String?)

    /** Whether the user is in a call now. */
    fun isUserInCall(uid: String): Single<Boolean> = observeExists(FirebaseRefs.userInCall.child(uid))

    /** Presence values: online while a screen is shown, else the time last seen. */
    fun getOnlineState(): Lazy<Any> = lazyOf("online")

    /**
     * ServerValue.TIMESTAMP is a placeholder that the database replaces with its own time when the
     * value is written.
     */
    fun getOfflineState(): Lazy<Any> = lazyOf(ServerValue.TIMESTAMP)

    /**
     * Tells the sender of a stored message its new state (2 received, 3 read) where the sender's
     * chat list and chat read it: messageStat/<the sender's chat: my uid, or the group>/<messageId>
     * = stat (voiceMessageStat when isVoice). Nothing is written for a message no longer stored.
     */
    fun updateMessageState(myUid: String, messageId: String, stat: Int, isVoice: Boolean): Completable {
        /**
         * The message is looked up locally only to learn whether it is a group message. A group's
         * entry is keyed by the chat id, and a one-to-one entry by my uid. For example,
         * updateVoiceMessageState writes 3 under voiceMessageStat.
         */
        val message = RealmManager.getInstance().getMessage(messageId) ?: return Completable.complete()
        return (if (isVoice) FirebaseRefs.voiceMessageStat else FirebaseRefs.messageStat)
            .child(if (message.isGroup) message.chatId else myUid).child(messageId).setDatabaseValue(stat)
    }

    /** Tells the sender that a voice message was listened to. */
    fun updateVoiceMessageState(myUid: String, messageId: String) = updateMessageState(myUid, messageId, 3, true)

    /** A reply sent from a chat's notification: the notification goes. */
    fun onReplySent(context: Context, chatId: String) {
        // A chat that isn't stored leaves its notification as it is.
        RealmManager.getInstance().findChat(chatId)?.let { NotificationManagerCompat.from(context).cancel(it.notificationId) }
    }

    /** The device's push token, kept on the user's node. */
    fun saveToken(token: String): Completable = FirebaseRefs.usersRef.child(uid).child("token").setDatabaseValue(token)

    /** The user's new profile photo: uploaded, its link and thumbnail kept on the user's node and here; the link. */
    fun uploadFile(path: String): Single<String> {
        val ref = FirebaseRefs.profilePhotoRef.child("$uid.jpg")
        // The thumbnail is made from the local file before the upload, and the same value goes to
        // the database and to Realm.
        val thumb = BitmapUtils.fromImagePath(path, false)
        // The steps run in order: upload, fetch the download link, write photo and thumbImg, then
        // save locally and in preferences alongside the other saved profile fields. An empty
        // download-link result makes toSingle fail.
        return ref.uploadFile(Uri.fromFile(File(path))).flatMapMaybe { ref.downloadUrl() }.toSingle().flatMap { link ->
            val url = link.toString()
            FirebaseRefs.usersRef.child(uid).updateDatabaseChildren(mapOf("photo" to url, "thumbImg" to thumb)).toSingleDefault(url)
        }.doOnSuccess { url ->
            RealmManager.getInstance().saveUserImage(uid, url, thumb)
            PreferenceUtils.saveProfile(PreferenceUtils.getSavedUsername(), PreferenceUtils.getSavedName(), PreferenceUtils.getSavedStatus(), url)
        }
    }

    /** The link of a user's or group's photo, when it is not the one shown already (shown). */
    fun fetchProfilePhoto(uid: String, shown: String?, isGroup: Boolean): Maybe<String> =
        (if (isGroup) FirebaseRefs.groupInfo else FirebaseRefs.usersRef).child(uid).child("photo").observeSingleValue()
            .filter { it.value is String && it.value != shown }.map { it.value as String }

    /** Takes the user's own profile from the database into the device, as after a new install. */
    suspend fun restoreSession(uid: String) {
        // awaitTask suspends until the get finishes. A missing node gives null, and then nothing
        // is saved.
        awaitTask(FirebaseRefs.usersRef.child(uid).get()).getValue(User::class.java)
            ?.let { it.uid = uid; RealmManager.getInstance().saveUser(it) }
    }

    companion object {
        /**
         * These properties read FirebaseAuth's current user on each access, with nothing cached.
         * uid throws on its !! when no one is signed in.
         */
        @JvmStatic
        val isLoggedIn: Boolean
            get() = FirebaseAuth.getInstance().currentUser != null

        /** The signed-in user's uid; only read once signed in. */
        @JvmStatic
        val uid: String
            get() = FirebaseAuth.getInstance().currentUser!!.uid

        @JvmStatic
        val phone: String?
            get() = FirebaseAuth.getInstance().currentUser?.phoneNumber

        /**
         * A null list gives false without reading uid. Otherwise uid is read, which needs a
         * signed-in user.
         */
        @JvmStatic
        fun isAdmin(adminsUids: List<String>?) = adminsUids != null && adminsUids.contains(uid)

        /** The user's own number is never looked up as a contact. */
        @JvmStatic
        fun isExcludedNumber(number: String) = number == FirebaseAuth.getInstance().currentUser?.phoneNumber

        /** A user's profile from the database, stored locally; empty when there is none. */
        @JvmStatic
        fun getUser(uid: String): Maybe<User> = FirebaseRefs.usersRef.child(uid).observeSingleValue()
            .filter { it.exists() }
            .map { snapshot -> snapshot.getValue(User::class.java)!!.also { it.uid = uid; RealmManager.getInstance().saveUser(it) } }

        /** Takes a user's current photo from the database, noting when it was fetched. */
        @JvmStatic
        fun checkAndDownloadImage(user: User): Maybe<DataSnapshot> = FirebaseRefs.usersRef.child(user.uid).observeSingleValue()
            .doOnSuccess { RealmManager.getInstance().saveUserImage(user.uid, it.child("photo").value as? String, it.child("thumbImg").value as? String) }

        /**
         * Each call yields a new random UUID string.
         */
        @JvmStatic
        fun getCallId() = UUID.randomUUID().toString()

        /** The user's current photo. */
        @JvmStatic
        fun avatarFor(user: User): Maybe<Avatar> = FirebaseRefs.usersRef.child(user.uid).child("photo")
            .observeSingleValue().map { Avatar(it.value as? String) }

        /** Where a media message's file is uploaded; its path is sent as the message's content. */
        @JvmStatic
        fun getUploadRef(type: Int, fileName: String): StorageReference = when (type) {
            // Types come in pairs: 2 and 4 go to imageRef, and 11 and 12 go to voiceRef. Any other
            // type uses fileRef, and fileName is appended under the chosen folder.
            2, 4 -> FirebaseRefs.imageRef
            5, 6 -> FirebaseRefs.videoRef
            11, 12 -> FirebaseRefs.voiceRef
            9, 10 -> FirebaseRefs.audioRef
            else -> FirebaseRefs.fileRef
        }.child(fileName)
    }
}
