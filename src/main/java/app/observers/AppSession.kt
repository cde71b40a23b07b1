package app.observers

import app.chat.FirebaseRefs
import app.chat.RealmManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ServerValue
import com.google.firebase.storage.StorageReference
import db.observeSingleValue
import io.reactivex.Maybe
import java.util.UUID
import xyz.garvira.vxm.model.realms.User

/** The signed-in user (Firebase Auth): the one place the current uid is read from. */
class AppSession {

    /** Presence values: online while a screen is shown, else the time last seen. */
    fun getOnlineState(): Lazy<Any> = lazyOf("online")

    fun getOfflineState(): Lazy<Any> = lazyOf(ServerValue.TIMESTAMP)

    companion object {
        @JvmStatic
        val isLoggedIn: Boolean
            get() = FirebaseAuth.getInstance().currentUser != null

        /** The signed-in user's uid; only read once signed in. */
        @JvmStatic
        val uid: String
            get() = FirebaseAuth.getInstance().currentUser!!.uid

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

        @JvmStatic
        fun getCallId() = UUID.randomUUID().toString()

        /** Where a media message's file is uploaded; its path is sent as the message's content. */
        @JvmStatic
        fun getUploadRef(type: Int, fileName: String): StorageReference = when (type) {
            2, 4 -> FirebaseRefs.imageRef
            5, 6 -> FirebaseRefs.videoRef
            11, 12 -> FirebaseRefs.voiceRef
            9, 10 -> FirebaseRefs.audioRef
            else -> FirebaseRefs.fileRef
        }.child(fileName)
    }
}
