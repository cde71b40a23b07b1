/*
 * Runs the app's queued network work (message and voice state updates, group sync, call ending,
 * replies and media downloads) as Android JobScheduler jobs. scheduleJob saves a JobRecord, then
 * schedules a persisted job that needs a network and carries the caller's bundle as extras.
 * onStartJob reads the "action-type" extra and starts an Rx call or a coroutine, whose result goes
 * to onFinishJob. onFinishJob deletes the record unless the job will be retried, and then calls
 * jobFinished. The stops map holds, for each running job id, how to cancel its work, and onStopJob
 * uses it when the system halts that job.
 */
package xyz.garvira.vxm.job

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import app.chat.JobSchedulerHolder
import app.chat.RealmManager
import io.reactivex.rxkotlin.addTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.observers.CallRepository
import app.observers.GroupRepository
import xyz.garvira.vxm.model.realms.GroupEvent
import xyz.garvira.vxm.model.realms.JobRecord
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.utils.MessageMediaManager

class NetworkJobService : BaseJobService() {

    private val groupRepository = GroupRepository()
    private val callRepository  = CallRepository()
    val downloadManager = MessageMediaManager()
    //scope
    private val scopeJob = SupervisorJob()
    /**
     * Coroutines start on the main thread; the SupervisorJob keeps one failed coroutine from
     * cancelling the scope or the coroutines of other jobs.
     */
    private val scope =  CoroutineScope(Dispatchers.Main + scopeJob)
    /** How each running job stops, by job id: the system runs several jobs in one service. */
    private val stops = HashMap<Int, () -> Unit>()

    companion object {

        // logging is a no-op
        private fun log(s: String) {
        }

        // findJobId returning -1 is treated as no stored job, so nothing is cancelled.
        fun cancelJob(recordId: String?) {
            log("cancel! $recordId")
            val id = RealmManager.getInstance().findJobId(recordId, false)
            if (id != -1)
                JobSchedulerHolder.getScheduler().cancel(id)
        }

        @JvmStatic
        fun scheduleJob(context: Context?, recordId: String?, bundle: PersistableBundle) {
            val name = ComponentName(context!!, NetworkJobService::class.java)
            val actionType =  bundle.getString("action-type")
            log("schedule the networking to be done for this action $actionType")
            // The same flag is read again from the extras by isVoiceStateUpdate when the job
            // finishes or stops, so the record is handled under the same kind.
            val isVoice = (actionType == "intent-action-update-voice-message-state")
            val jobRecord = JobRecord(recordId, isVoice)
            RealmManager.getInstance().saveJobRecord(jobRecord)
            // The job id comes from the saved record, so cancelJob can find it later by recordId.
            val id = jobRecord.jobId
            // A 1 ms latency and override deadline make the job eligible at once, and the deadline
            // lets the system run it even before the network requirement is met.
            val builder = JobInfo.Builder(id, name)
                    .setMinimumLatency(1L)
                    .setOverrideDeadline(1L)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setExtras(bundle)

            val pendingJobs = JobSchedulerHolder.getScheduler().allPendingJobs
            // With 95 or more jobs already pending, nothing is scheduled, while the record saved
            // above stays in place.
            if (pendingJobs.size < 95) {
                JobSchedulerHolder.getScheduler().schedule(builder.build())
            }
        }

    }


    private fun  isVoiceStateUpdate(jobParameters: JobParameters): Boolean{
        return jobParameters.extras.getString("action-type") == "intent-action-update-voice-message-state"
    }
    /**
     * Every branch of onStartJob reports its outcome here: needsRescheduling true asks
     * JobScheduler to retry the same job later.
     */
    private fun onFinishJob(jobParameters: JobParameters, needsRescheduling: Boolean){
        log("onFinishJob")
        // A job that will be retried keeps its record, so its job id can still be found for
        // cancelJob.
        if (!needsRescheduling) {
            // The record is found by the "id" extra of the job bundle, not by the JobScheduler job
            // id.
            val id =  jobParameters.extras.getString("id")
            RealmManager.getInstance().removeJobRecord(id, isVoiceStateUpdate(jobParameters))
        }
        log("jobFinished")
        // Removing the handle first means a finished job's coroutine or subscription is no longer
        // reachable from onStopJob.
        stops.remove(jobParameters.jobId)
        jobFinished(jobParameters, needsRescheduling)
    }

    /**
     * Returns true on every path, since the work goes on asynchronously and ends only through
     * jobFinished in onFinishJob.
     */
    override fun onStartJob(jobParameters: JobParameters): Boolean {
        val bundle = jobParameters.extras
        val actionType = bundle.getString("action-type")
        val isVoiceUpdate = isVoiceStateUpdate(jobParameters)
        val messageId =  bundle.getString("messageId")
        val chatId = bundle.getString("extra-chat-id")

        // The Rx branches yield their subscription's Disposable, which is stored below; the
        // coroutine branches store their own handle and return early.
        val  disposable = when (actionType) {
            "intent-action-update-voice-message-state" -> {
                val myUid = bundle.getString("my_uid")
                // The !! operators throw NullPointerException here if "my_uid" or "messageId" is
                // missing from the extras.
                appSession.updateVoiceMessageState(myUid!!, messageId!!)
                        .subscribe({
                            onFinishJob(jobParameters, false)
                        }, {
                            onFinishJob(jobParameters, true)
                        })
            }
            "intent-action-update-message-state" -> {
                val myUid = bundle.getString("my_uid")
                // An absent "stat" extra is read as 0.
                val stat = bundle.getInt("stat", 0)
                appSession.updateMessageState(myUid!!, messageId!!, stat, isVoiceUpdate)
                        .subscribe({
                            onFinishJob(jobParameters, false)
                        }, {
                            onFinishJob(jobParameters, true)
                        })
            }
            "intent-action-fetch-and-create-group" -> {
                val groupId = bundle.getString("extra-group-id")
                groupRepository.fetchAndCreateGroup(groupId!!)
                        .subscribe( { _ ->
                            if (groupId != null)
                                // The group is marked synced in Realm before the job is reported
                                // done.
                                RealmManager.getInstance().onGroupSynced(groupId)
                            onFinishJob(jobParameters, groupId == null)
                        }, {
                            onFinishJob(jobParameters, true)
                        })
            }
            "intent-action-update-group" -> {
                // The group event is carried as a nested bundle holding the context start, the
                // event type and the context end.
                val eventBundle = bundle.getPersistableBundle("extra-group-event")!!
                val contextStart = eventBundle.getString("extra-context-start")
                val eventType = eventBundle.getInt("extra-event-type")
                val contextEnd = eventBundle.getString("extra-context-end")
                val event = GroupEvent(contextStart, eventType, contextEnd)
                val groupId = bundle.getString("extra-group-id")
                groupRepository.updateGroup(groupId!!, event)
                        .subscribe( {
                            RealmManager.getInstance().onGroupSynced(groupId)
                            onFinishJob(jobParameters, false)
                        }, {
                            onFinishJob(jobParameters, true)
                        })
            }
            "intent-action-sect-call-ended" -> {
                val callId = bundle.getString("call-id")
                val otherId =  bundle.getString("other-id")
                // A bundle with no "is-incoming" flag treats the call as incoming.
                val isIncoming  = bundle.getBoolean("is-incoming", true)
                callRepository.endCall(callId!!, otherId!!, isIncoming)
                        .subscribe( {
                            onFinishJob(jobParameters, false)
                        }, {
                            onFinishJob(jobParameters, true)
                        })
            }
            "intent-action-sect-call-declined-group" -> {
               val callId = bundle.getString("call-id")
                val groupId = bundle.getString("extra-group-id")
                callRepository.declineGroupCall(callId!!, groupId!!)
                        .subscribe({
                            onFinishJob(jobParameters, false)
                        }, {
                            onFinishJob(jobParameters, true)
                        })
            }
            "intent-action-fetch-user-groups" -> {
               // This action finishes at once with no network work, and returning here stores no
               // stop handle.
               onFinishJob(jobParameters, false)
                return true
            }
            "intent-action-handle-reply" -> {
                // The message is read before the coroutine starts; if it is null the job finishes
                // without a retry.
                val message: Message? =  RealmManager.getInstance().getMessage(messageId, chatId)
                scope.launch {
                    if (message != null) {
                        downloadManager.sendMessage(message, scope, object : MessageMediaManager.TransferCallback {
                            override fun onResult(result: Boolean) {
                                // onReplySent runs only for a reply that was sent and is not in a
                                // group chat; a failed send (result false) asks for a retry.
                                if (result && !message.isGroup)
                                    appSession.onReplySent(this@NetworkJobService, message.chatId)
                                onFinishJob(jobParameters, !result)
                            }
                        })
                    } else onFinishJob(jobParameters, false)
                }.let { job -> stops[jobParameters.jobId] = { job.cancel() } }
                return true
            }
            //any other or missing action: request the message's media
            else -> {
                // Loads the message inside the coroutine and asks MessageMediaManager to transfer
                // its media; a missing message ends the job without a retry, and a failed transfer
                // asks for one.
                scope.launch {
                    val message: Message? =  RealmManager.getInstance().getMessage(messageId, chatId)
                    if (message != null) {
                        log("downloadManager.request")
                        downloadManager.request(message, scope, object : MessageMediaManager.TransferCallback {
                            override fun onResult(result: Boolean) {
                                log("oncomplete now call onFinishJob")
                                onFinishJob(jobParameters, !result)
                            }
                        })
                    } else onFinishJob(jobParameters, false)
                }.let { job -> stops[jobParameters.jobId] = { job.cancel() } }
                return true
            }
        }
        // Disposed in onStopJob so pending Rx callbacks are dropped.
        stops[jobParameters.jobId] = disposable.addTo(disposables)::dispose
        return true
    }

    /**
     * Returning true asks the system to reschedule the stopped job. Its coroutine or Rx subscription
     * (not the other jobs') is dropped so its callbacks do not finish a job that was already stopped.
     */
    override fun onStopJob(jobParameters: JobParameters): Boolean {
        val jobId = jobParameters.jobId
        val  isVoiceUpdate = isVoiceStateUpdate(jobParameters)
        // Realm is told which job stopped and whether it was a voice state update.
        RealmManager.getInstance().onJobStopped(jobId, isVoiceUpdate)
        // The handle is null when the job already finished through onFinishJob, and then nothing
        // is cancelled.
        stops.remove(jobId)?.invoke()
        return true
    }
}
