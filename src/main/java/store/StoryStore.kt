/*
 * Publishes, deletes and tracks statuses through the realtime database and file storage. A media
 * upload runs in order: the file upload, then its download url, then the database record with that
 * url; text statuses skip storage. markStatusSeen writes under the poster's uid. listenSeenBy
 * reads under one's own uid and mirrors each update into seenTimes and the local database.
 */
package store

import android.net.Uri
import app.chat.FirebaseRefs
import app.chat.RealmManager
import app.observers.AppSession
import com.google.firebase.database.ServerValue
import db.copyStreamToFile
import db.downloadUrl
import db.observeValueEvents
import db.setDatabaseValue
import db.uploadFile
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URL
import xyz.garvira.vxm.model.realms.Status

/**
 * Statuses on the server: statuses/<uid>/<id> (image or video; content is the uploaded file's url) and
 * textStatuses/<uid>/<id> (text, backgroundColor, fontName), as StatusSyncViewModel reads them; the seen
 * notices that viewers leave their poster under statusSeen/<uid>/<id>/<viewer>.
 */
class StoryStore {
    /** When each viewer saw the statuses heard of by listenSeenBy, by status id and viewer uid. */
    val seenTimes = HashMap<String, Map<String, Long>>()

    /** Writes a status where the other users' apps read it, a media status after its file is uploaded. */
    fun upload(status: Status): Completable {
        // timestamp and type are written for every status; each branch adds its own fields.
        val record = mutableMapOf<String, Any?>("timestamp" to status.timestamp, "type" to status.type)
        val ref = FirebaseRefs.getStatusRef(status.type).child(status.statusId)
        status.textStatus?.let {
            record += mapOf("text" to it.text, "backgroundColor" to it.backgroundColor, "fontName" to it.fontName)
            // A text status returns here, with no file to upload.
            return ref.setDatabaseValue(record)
        }
        record += mapOf("thumbImg" to status.thumbImg, "duration" to status.duration)
        val file = File(status.localPath)
        // The stored name is the status id plus the local file's extension; for example, id abc
        // with photo.jpg gives abc.jpg.
        val stored = FirebaseRefs.statusStorageRef.child(status.statusId + "." + file.extension)
        // The url is added to a new map, so record itself is not changed.
        return stored.uploadFile(Uri.fromFile(file)).flatMapMaybe { stored.downloadUrl() }
            .flatMapCompletable { url -> ref.setDatabaseValue(record + ("content" to url.toString())) }
    }

    /** Deletes one's own status here and on the server, with its file. */
    fun delete(status: Status): Completable {
        val ref = FirebaseRefs.getStatusRef(status.type).child(status.statusId)
        // The stored file is deleted only when a local path is known to give its extension.
        if (status.localPath != null) FirebaseRefs.statusStorageRef.child(status.statusId + "." + File(status.localPath).extension).delete()
        // The local row is removed at call time, before anyone subscribes. The returned
        // Completable removes the server record, because writing null deletes the node.
        RealmManager.getInstance().deleteStatus(status.statusId)
        return ref.setDatabaseValue(null)
    }

    /** Tells the poster (uid) that this user saw the status. */
    fun markStatusSeen(uid: String, statusId: String): Completable =
        FirebaseRefs.statusSeenRef.child(uid).child(statusId).child(AppSession.uid).setDatabaseValue(ServerValue.TIMESTAMP)
            .doOnComplete { RealmManager.getInstance().setSeenCountSent(statusId) }

    /** The viewers of one's own status as they come, kept with the status here. */
    fun listenSeenBy(statusId: String): Flowable<Pair<String, List<String>>> =
        FirebaseRefs.statusSeenRef.child(AppSession.uid).child(statusId).observeValueEvents().map { snapshot ->
            val times = snapshot.children.associate { it.key to (it.value as? Long ?: 0L) }
            // Each event replaces the whole entry for the status. A time that is not a Long is
            // stored as 0; for example, {a: 5, b: "x"} gives {a=5, b=0}.
            seenTimes[statusId] = times
            RealmManager.getInstance().setSeenBy(statusId, times.keys.toList())
            statusId to times.keys.toList()
        }

    /** Fetches a status's file from its url into dest; gives dest's path. */
    fun download(statusId: String, url: String, dest: File): Single<String> = Single.fromCallable {
        // The blocking read runs on the io scheduler, and the path is delivered on the main
        // thread.
        URL(url).openStream().copyStreamToFile(dest)
        dest.path
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
