/*
 * Gives each job service a session and one container for its Rx subscriptions. onDestroy disposes
 * them before the service goes away, so no callback reaches a destroyed service.
 */
package xyz.garvira.vxm.job

import android.app.job.JobService
import app.observers.AppSession
import io.reactivex.disposables.CompositeDisposable

/** A job service with the session it reports through and the subscriptions its jobs hold. */
abstract class BaseJobService : JobService() {
    protected val appSession = AppSession()
    protected val disposables = CompositeDisposable()

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
