/*
 * Schedules a persisted job that waits for any network and then saves the push token from its
 * extras through the session. Success ends the job, and an error asks the scheduler to reschedule
 * it.
 */
package xyz.garvira.vxm.job

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import app.chat.JobSchedulerHolder

/** Saves this device's push token on the user's node once a network is there. */
class SaveTokenJob : BaseJobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        disposables.add(appSession.saveToken(params.extras.getString("fcm-token")!!)
            .subscribe({ jobFinished(params, false) }, { jobFinished(params, true) }))
        // True tells the scheduler the work continues until jobFinished is called.
        return true
    }

    /**
     * A job stopped before finishing is asked to run again.
     */
    override fun onStopJob(params: JobParameters) = true

    companion object {
        /** Above the ids NetworkJobService's records take. */
        private const val JOB_ID = Int.MAX_VALUE

        @JvmStatic
        fun schedule(context: Context, token: String) {
            val extras = PersistableBundle().apply { putString("fcm-token", token) }
            // Scheduling with the same id replaces any pending job, so only the newest token is
            // saved.
            JobSchedulerHolder.getScheduler().schedule(JobInfo.Builder(JOB_ID, ComponentName(context, SaveTokenJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setExtras(extras).build())
        }
    }
}
