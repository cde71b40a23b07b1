/*
 * Moves message media between this device and Firebase Storage and writes encrypted message
 * records to the Firebase database. request picks one of four paths from the message type, its
 * file source and its forwarded flag. The download and upload paths start Storage tasks, register
 * them in the companion's maps under the message id, and publish progress through progressMap and
 * EventBus ProgressEvents. When a task completes, the path clears those entries, posts a
 * StartEvent and writes a transfer stat through RealmManager. The companion's cancel methods find
 * tasks in the same maps, and each path ends by reporting one Boolean to an optional
 * TransferCallback.
 */
package xyz.garvira.vxm.utils

import android.net.Uri
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.UploadTask
import app.crypto.MessageCryptoProcessor
import app.crypto.MessageEncryptor
import events.ProgressEvent
import events.StartEvent
import app.chat.BuildUtils
import app.chat.FirebaseRefs
import app.chat.MediaStorage
import app.chat.RealmManager
import app.chat.StringUtils
import app.chat.BitmapUtils
import java.io.File
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import media.MediaStoreWriter
import app.observers.AppSession
import transfer.TransferProgress
import types.MessageTypes
import xyz.garvira.vxm.job.NetworkJobService
import xyz.garvira.vxm.model.realms.Message
import org.greenrobot.eventbus.EventBus

class MessageMediaManager {
    /**
     * messageSender is built around this encryptor in init, so sendHelper must be assigned first.
     */
    private val sendHelper: MessageEncryptor
    private val messageSender: MessageCryptoProcessor


    init {
        sendHelper = MessageEncryptor()
        messageSender = MessageCryptoProcessor(sendHelper)
    }

    /**
     * Receives true on success. Download and upload failures also report true when there is no
     * StorageException or its code is ERROR_CANCELED, and in that case no failure stat is written.
     */
    interface TransferCallback {
        fun onResult(success: Boolean)
    }

    /**
     * The task and progress maps live here, so every MessageMediaManager instance and the static
     * cancel methods share them; each message id maps to at most one task, and a second put for
     * the same id replaces the first.
     */
    companion object {
        /**
         * Holds the latest progress per message id; storeProgress replaces the entry on each
         * progress callback, and the complete listeners and cancel methods remove it.
         */
        @JvmField
        var progressMap = HashMap<String, TransferProgress>()
        /**
         * Public reads with private writes: only code in this class adds or removes tasks, while
         * other callers can still see which ids are transferring.
         */
        var uploadTasks = HashMap<String, UploadTask>()
            private set
        var downloadTasks = HashMap<String, FileDownloadTask>()
            private set

        /**
         * A missing id is a no-op, so the cancel methods can call this whether or not a transfer
         * was running.
         */
        private fun removeProgress(messageId: String) {
            if (progressMap.containsKey(messageId)) {
                progressMap.remove(messageId)
            }
        }

        fun cancelAll() {
            // iterate over copies, cancelling removes the entries from the maps
            for (s in ArrayList(downloadTasks.keys)) {
                cancelDownload(s)
            }
            for (s in ArrayList(uploadTasks.keys)) {
                cancelUpload(s)
            }
        }


        /**
         * cancel download and delete unfinished file
         *
         * @param messageId Message id
         */
        @JvmStatic
        fun cancelDownload(messageId: String) {
            // The stat write and job cancel below run even when no download task is registered for
            // this id.
            val message = RealmManager.getInstance().getMessage(messageId)
            if (downloadTasks.containsKey(messageId)) {
                val task = downloadTasks[messageId]
                task!!.cancel()
                downloadTasks.remove(messageId)
                MediaStorage.deleteFile(
                    message.getLocalPath()
                )
            }
            removeProgress(messageId)
            // After cancel() the task's complete listener still runs; when its StorageException
            // code is ERROR_CANCELED, that listener writes no stat 3, so this stat 4 stays.
            RealmManager.getInstance().updateTransferStat(messageId, 4)
            if (BuildUtils.isJobSchedulerSupported()) {
                NetworkJobService.cancelJob(messageId)
            }
        }

        /**
         * Same steps as cancelDownload, but it takes the local path from the given Message object
         * rather than looking the message up by id.
         */
        @JvmStatic
        fun cancelDownloadMessage(message: Message) {

            val mid = message.getMessageId()
            if (downloadTasks.containsKey(mid)) {
                val task = downloadTasks[mid]
                task!!.cancel()
                downloadTasks.remove(mid)
                MediaStorage.deleteFile(
                    message.getLocalPath()
                )
            }
            removeProgress(mid)
            RealmManager.getInstance().updateTransferStat(mid, 4)
            if (BuildUtils.isJobSchedulerSupported()) {
                NetworkJobService.cancelJob(mid)
            }
        }

        /**
         * Unlike the download cancel, no local file is deleted here, because the file being
         * uploaded is the source copy.
         */
        @JvmStatic
        fun cancelUpload(messageId: String) {

            if (uploadTasks.containsKey(messageId)) {
                val task = uploadTasks[messageId]
                task!!.cancel()
                uploadTasks.remove(messageId)
            }
            removeProgress(messageId)
            RealmManager.getInstance().updateTransferStat(messageId, 4)
            if (BuildUtils.isJobSchedulerSupported()) {
                NetworkJobService.cancelJob(messageId)
            }
        }

        /** Stops the transfer of a message's file and deletes the file from this phone. */
        @JvmStatic
        fun deleteMedia(messageId: String) {
            val message = RealmManager.getInstance().getMessage(messageId) ?: return
            // The message type alone picks which cancel runs, so an upload-type message never has
            // a download task cancelled here.
            if (MessageTypes.isUploadType(message.type)) cancelUpload(messageId) else cancelDownload(messageId)
            MediaStorage.deleteFile(message.localPath)
        }

        /**
         * Same as cancelUpload, with the id read from the given Message.
         */
        @JvmStatic
        fun cancelUploadMessage(message: Message) {
            val mid = message.getMessageId()

            if (uploadTasks.containsKey(mid)) {
                val task = uploadTasks[mid]
                task!!.cancel()
                uploadTasks.remove(mid)
            }
            removeProgress(mid)
            RealmManager.getInstance().updateTransferStat(mid, 4)
            if (BuildUtils.isJobSchedulerSupported()) {
                NetworkJobService.cancelJob(mid)
            }
        }


    }

    /**
     * The task is registered and stat 1 is written before any listener is attached, so a cancel
     * issued from this point can find it.
     */
    private fun putUploadTask(mid: String, task: UploadTask) {
        uploadTasks[mid] = task
        RealmManager.getInstance().updateTransferStat(mid, 1)
    }

    private fun postStartEvent(mid: String) {
        EventBus.getDefault().post(StartEvent(mid))
    }

    /**
     * Called from every complete listener before the result is checked, so the maps are cleared on
     * success, failure and cancellation alike.
     */
    private fun removeTasks(mid: String) {

        // Free resources
        if (uploadTasks.containsKey(mid)) {
            uploadTasks.remove(mid)
        }

        if (downloadTasks.containsKey(mid)) {
            downloadTasks.remove(mid)
        }
    }

    /**
     * If setting the field on the Message object throws IllegalStateException, the value is still
     * saved by id through RealmManager, so the stored record gets the new content either way.
     */
    private fun updateContentPath(content: String, message: Message) {
        try {
            message.setContent(content)
            RealmManager.getInstance().saveContent(message.getMessageId(), content)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            RealmManager.getInstance().saveContent(message.getMessageId(), content)
        }

    }

    /**
     * Follows the same fallback as updateContentPath, for the URI returned by the media store.
     */
    private fun updateLocalUri(uri: Uri, message: Message) {
        try {
            message.setLocalUri(uri.toString())
            RealmManager.getInstance().saveLocalUri(message.getMessageId(), uri.toString())
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            RealmManager.getInstance().saveLocalUri(message.getMessageId(), uri.toString())
        }

    }

    /**
     * With a null callback the result is dropped; transfers started without a job still update
     * stats and events.
     */
    private fun notifyCallback(result: Boolean, jobCallback: TransferCallback?) {
        logMessage("updateJobCallback")
        if (jobCallback != null) {
            jobCallback.onResult(result)
        }
    }

    private fun putDownloadTask(mid: String, task: FileDownloadTask) {
        downloadTasks[mid] = task
        RealmManager.getInstance().updateTransferStat(mid, 1)
    }

    private fun postProgressEvent(mid: String, progress: Int) {
        EventBus.getDefault().post(ProgressEvent(mid, progress))
    }

    /**
     * Builds a new TransferProgress each time instead of mutating the old one, so readers of
     * progressMap see whole values.
     */
    private fun storeProgress(mid: String, to: String, progress: Int) {
        val transferProgress = TransferProgress(
            progress, to,
            mid
        )

        progressMap[mid] = transferProgress
    }

    private fun logMessage(message: String) {

    }

    /**
     * Sent messages whose file is local are either sent directly or uploaded first. Sent messages
     * stored elsewhere are fetched back with downloadSentMessage, and all other messages go to
     * downloadMessage.
     */
    suspend fun request(message: Message, scope: CoroutineScope, jobCallback: TransferCallback?) {
        logMessage("request")
        val mtype = message.getType()
        if (MessageTypes.isSentType(mtype)) {

            if (message.getFileSource() == "local") {
                logMessage("local")
                // Types 1, 16 and 18 go straight to sendMessage with no upload step.
                if (mtype == 1 || mtype == 16 || mtype == 18) {
                    sendMessage(message, scope, jobCallback)
                } else {
                    // A forwarded message keeps its existing content, so it is sent without
                    // uploading; the return stops it from also reaching uploadMessage.
                    if (message.isForwarded()) {
                        logMessage("forwarded")
                        sendMessage(message, scope, jobCallback)
                        return
                    }
                    logMessage("not forwarded, upload now")
                    uploadMessage(message, scope, jobCallback)
                }
            } else {
                logMessage("not local")
                downloadSentMessage(message, jobCallback)
            }

        } else {
            logMessage("download it")
            downloadMessage(message, jobCallback)
        }
    }

    /**
     * Runs on Main, copies the message, and encrypts the copy on IO with that coroutine's scope.
     * It then writes the result as one child keyed by the message id, under the reference chosen
     * by the group, broadcast and receiver values.
     */
    suspend fun sendMessage(msg: Message, scope: CoroutineScope, jobCallback: TransferCallback?) {
        withContext(Dispatchers.Main) {
            try {
                // The try covers only the steps up to attaching the listener; the listener runs
                // later, outside it.
                val messageCopy = RealmManager.getInstance().copyMessage(msg)
                val encryptedMessageBase =
                    withContext(Dispatchers.IO) {
                        messageSender.encryptMessage(
                            messageCopy, this
                        )
                    }
                val mid = msg.getMessageId()
                val json = encryptedMessageBase.toMap()
                val update = HashMap<String, Any>()
                update[mid] = json
                val dbUrl = FirebaseRefs.getMessagesRef(msg.isGroup(), msg.isBroadcast(), msg.getReceiverId())
                dbUrl.updateChildren(update).addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // A broadcast has one local copy per receiver under the same message id,
                        // so each copy's status is set with its own receiver id.
                        if (msg.isBroadcast()) {
                            val copies = RealmManager.getInstance().getBroadcastMessages(msg.getMessageId())
                            for (m in copies) {
                                RealmManager.getInstance().updateMessageStatus(m.getMessageId(), m.getReceiverId(), 1)
                            }
                        } else {
                            RealmManager.getInstance().updateMessageStatus(mid, 1)
                        }
                    }

                    notifyCallback(task.isSuccessful, jobCallback)

                }
            } catch (ignore: Exception) {
                // Any exception while copying, encrypting or building the update reports false,
                // and no status is written.
                notifyCallback(false, jobCallback)
            }
        }
    }

    fun downloadMessage(msg: Message, jobCallback: TransferCallback?) {
        val type = msg.getType()
        val content = msg.getContent()
        val file: File
        val mid = msg.getMessageId()
        val to = msg.getReceiverId()

        // With no storage path there is nothing to fetch, and nothing to retry.
        if (content == null || content.length == 0)
            return notifyCallback(true, jobCallback)

        logMessage("download generate file")
        // Types 10 and 14 keep the file name taken from the storage path; every other type gets a
        // file from getMediaFileForType.
        file = when (type) {
            10 ->
                File(MediaStorage.getAudioDir(),
                    StringUtils.getFileNameFromPath(content))
            14 ->
                MediaStorage.getDocumentFile(type,
                    StringUtils.getFileNameFromPath(content))
            else -> MediaStorage.getMediaFileForType(type)
        }
        // The stored content is used as the path inside the storage bucket, and it is saved back
        // onto the message before the fetch starts.
        val httpsReference = FirebaseRefs.storageRef.child(content)
        updateContentPath(content, msg)

        val task = httpsReference.getFile(file)
        putDownloadTask(mid, task)
        // Progress is a whole percent computed in floating point, for example 512 of 2048 bytes
        // gives 25. A zero total byte count gives NaN or Infinity, which toInt turns into 0 or
        // Int.MAX_VALUE.
        task.addOnProgressListener({ taskSnapshot ->
            val progress =
                (taskSnapshot.bytesTransferred * 100.0 / taskSnapshot.totalByteCount).toInt()
            storeProgress(mid, to, progress)
            logMessage("download progress $progress")
            postProgressEvent(mid, progress)
        }).addOnCompleteListener { task ->
            postStartEvent(mid)

            // StartEvent is posted and the task and progress entries are removed before the
            // outcome is checked, so they happen on every outcome.
            removeTasks(mid)

            removeProgress(mid)

            // A message that is no longer valid is handled as a failure, so its downloaded file is
            // deleted.
            if (task.isSuccessful && msg.isValid()) {

                //generate last frame if mediaFiles
                logMessage("download complete")

                if (MessageTypes.isVideo(type)) {
                    logMessage("its a video make thumb")
                    val thumb = BitmapUtils.generateVideoThumb(file.path)
                    if (thumb != null) {
                        RealmManager.getInstance().saveVideoThumb(mid, msg.getReceiverId(), thumb)
                    }

                }

                logMessage("updateDownloadUploadStat WILL DO")
                // Stat 2 and the file path are written before the media store copy, so a failing
                // copy still leaves the download recorded.
                RealmManager.getInstance().updateDownloadUploadStat(mid, 2, file.path)

                logMessage("updateDownloadUploadStat DONE")


                // On API 29 and above the file is also saved through MediaStoreWriter, and any
                // exception from it is only printed, so the callback below still receives true.
                if (BuildUtils.isApi29OrAbove()) {
                    logMessage("isApi29OrAbove saving to mediastore")
                    try {
                        val name = file.name
                        val uri = MediaStoreWriter.save(msg, name)
                        if (uri != null) {
                            updateLocalUri(uri, msg)
                        }
                    } catch (e: Exception) {
                        logMessage("exception here  " + e.message)
                        e.printStackTrace()
                    }
                }


                notifyCallback(true, jobCallback)

            } else {
                // A failure with a code other than ERROR_CANCELED writes stat 3 and reports false.
                // A missing exception or a cancel reports true and writes nothing, so a stat from
                // cancelDownload is kept. The partial file is deleted in every case.
                val e = task.exception as StorageException?
                if (e != null && e.errorCode != StorageException.ERROR_CANCELED) {
                    RealmManager.getInstance().updateTransferStat(mid, 3)
                    notifyCallback(false, jobCallback)
                } else {
                    notifyCallback(true, jobCallback)
                }
                logMessage("delete uncompleted file from device")
                //delete uncompleted file from device
                MediaStorage.deleteFile(file.path)
            }
        }
    }

    /**
     * Mirrors downloadMessage for sent messages whose file must be fetched back. It chooses the
     * sent audio directory for type 9 and a document file for type 13.
     */
    private fun downloadSentMessage(msg: Message, jobCallback: TransferCallback?) {
        logMessage("downloadSentMessage")
        val type = msg.getType()
        val content = msg.getContent()
        val file: File
        val mid = msg.getMessageId()
        val to = msg.getReceiverId()

        if (content == null || content.length == 0)
            return notifyCallback(true, jobCallback)

        // As in downloadMessage, only the two named types reuse the file name from the storage
        // path.
        file = when (type) {
            9 ->
                File(MediaStorage.getSentAudioDir(),
                    StringUtils.getFileNameFromPath(content))
            13 ->
                MediaStorage.getDocumentFile(type,
                    StringUtils.getFileNameFromPath(content))
            else -> MediaStorage.getMediaFileForType(type)


        }
        val httpsReference = FirebaseRefs.storageRef.child(content)
        updateContentPath(content, msg)

        val task = httpsReference.getFile(file)

        // As in the receive path, the task is registered and stat 1 is written before the
        // listeners are attached.
        putDownloadTask(mid, task)
        task.addOnProgressListener({ taskSnapshot ->
            val progress =
                (taskSnapshot.bytesTransferred * 100.0 / taskSnapshot.totalByteCount).toInt()

            logMessage("progress --->$progress")
            storeProgress(mid, to, progress)
            postProgressEvent(mid, progress)
        }).addOnCompleteListener { task ->

            logMessage("onComplete")

            postStartEvent(mid)

            removeTasks(mid)

            removeProgress(mid)

            // This branch follows the same order as in downloadMessage: thumbnail, stat 2 with the
            // path, then the optional media store copy, then true.
            if (task.isSuccessful && msg.isValid()) {

                //generate last frame if mediaFiles

                if (MessageTypes.isVideo(type)) {
                    val thumb = BitmapUtils.generateVideoThumb(file.path)
                    if (thumb != null) {
                        RealmManager.getInstance().saveVideoThumb(mid, msg.getReceiverId(), thumb)
                    }


                }
                RealmManager.getInstance().updateDownloadUploadStat(mid, 2, file.path)

                if (BuildUtils.isApi29OrAbove()) {
                    try {
                        val name = file.name
                        val uri = MediaStoreWriter.save(msg, name)
                        if (uri != null) {
                            updateLocalUri(uri, msg)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }


                notifyCallback(true, jobCallback)


            } else {

                // Failure handling matches downloadMessage: stat 3 and false only for a non-cancel
                // StorageException, and the partial file is always deleted.
                val e = task.exception as StorageException?
                if (e != null && e.errorCode != StorageException.ERROR_CANCELED) {
                    RealmManager.getInstance().updateTransferStat(mid, 3)

                    notifyCallback(false, jobCallback)
                } else {
                    notifyCallback(true, jobCallback)
                }
                MediaStorage.deleteFile(file.path)
            }
        }
    }

    /**
     * This runs in two stages: the file is uploaded to Storage, and only after that succeeds is
     * the encrypted record written. The database write runs in a coroutine launched on the
     * caller's scope, so this function returns before that write ends.
     */
    private suspend fun uploadMessage(message: Message, scope: CoroutineScope, callback: TransferCallback?) {
        logMessage("uploading message now. localpath is " + message.getLocalPath())
        val localPath = message.getLocalPath()
        val mid = message.getMessageId()
        val fileName = StringUtils.getFileNameFromPath(localPath)
        logMessage("getFileNameFromPath returns $fileName")
        val to = message.getReceiverId()
        // The upload destination depends on the message type and the file name taken from the
        // local path.
        val imageRef = AppSession.getUploadRef(
            message.getType(),
            fileName
        )
        logMessage("get uri from file returns " + Uri.fromFile(File(localPath)))
        val task = imageRef.putFile(Uri.fromFile(File(localPath)))
        putUploadTask(mid, task)
        // Progress here uses Long integer division, for example 300 of 1200 bytes gives 30000 /
        // 1200 = 25. A zero total throws ArithmeticException, which the empty catch swallows, so
        // no progress is stored or posted for that callback.
        task.addOnProgressListener({ taskSnapshot ->
            try {
                val progress =
                    (100 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount).toInt()
                storeProgress(mid, to, progress)
                postProgressEvent(mid, progress)
            } catch (e: Exception) {
            }
        }).addOnCompleteListener { task ->
            logMessage("onComplete")


            // The event and map cleanup happen before the result check, so a cancelled upload
            // leaves no entry behind.
            postStartEvent(mid)

            removeProgress(mid)

            removeTasks(mid)

            // The Storage metadata path becomes the message content, so the encrypted record sent
            // next refers to the uploaded object.
            if (task.isSuccessful && message.isValid()) {
                val path =
                    task.result.metadata.path
                updateContentPath(path, message)

                // The launch uses the caller's scope, so cancelling that scope before the launched
                // code runs can leave the uploaded file with no database record.
                scope.launch(Dispatchers.Main) {

                    try {

                        val messageCopy = RealmManager.getInstance().copyMessage(message)
                        val encryptedMessageBase =
                            withContext(Dispatchers.IO) {
                                messageSender.encryptMessage(
                                    messageCopy, this
                                )
                            }
                        val json = encryptedMessageBase.toMap()
                        val update = HashMap<String, Any>()
                        update[mid] = json
                        val dbUrl = FirebaseRefs.getMessagesRef(message.isGroup(),
                            message.isBroadcast(),
                            message.getReceiverId())
                        // The status is set to 1 only on success. The transfer stat becomes 2 or 3
                        // from the same result, and the callback receives that result.
                        dbUrl.updateChildren(update).addOnCompleteListener { task ->
                            if (task.isSuccessful) RealmManager.getInstance().updateMessageStatus(mid, 1)
                            RealmManager.getInstance().updateTransferStat(
                                mid, if (task.isSuccessful) 2 else 3
                            )
                            notifyCallback(task.isSuccessful, callback)

                        }
                    } catch (ignore: Exception) {
                        notifyCallback(false, callback)
                    }
                }
            } else {
                logMessage("failed to send")

                // A failure other than a cancel writes stat 3 here. A cancel keeps the stat 4 that
                // cancelUpload wrote.
                val e = task.exception as StorageException?
                val isCancelled: Boolean

                if (e != null && e.errorCode != StorageException.ERROR_CANCELED) {
                    RealmManager.getInstance().updateTransferStat(mid, 3)
                    isCancelled = false
                } else {
                    isCancelled = true
                }

                // Receives true when there is no exception or the code is ERROR_CANCELED, and false
                // otherwise, matching the stat written above.
                notifyCallback(isCancelled, callback)
            }
        }
    }
}
