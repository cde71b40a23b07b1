/*
 * Starts an image download for a non-broadcast user whose last image fetch is stale, once per uid
 * for this view model's lifetime; subscriptions join the base disposables, which onCleared clears.
 */
package app.image

import android.app.Application
import app.chat.DateFormatter
import app.observers.AppSession
import app.viewmodel2.BaseViewModel
import rx.addTo
import xyz.garvira.vxm.model.realms.User
import java.util.ArrayList
import java.util.Date

class UserImageViewModel(application: Application) : BaseViewModel(application) {

    // uids whose image download was already started, so each one is requested once
    private val fetchedUids = ArrayList<String>()

    fun fetchImageIfStale(position: Int, user: User) {
        if (user.isBroadcastBool) return // broadcast users are skipped

        if (DateFormatter.isStale(Date().time, user.lastTimeFetchedImage) &&
            !fetchedUids.contains(user.uid)) {
            fetchedUids.add(user.uid)
            // Results and errors are ignored, and the uid stays recorded even if the download
            // fails.
            AppSession.checkAndDownloadImage(user)
                    .subscribe({ }, { })
                    .addTo(getDisposables())
        }
    }

    override fun onCleared() {
        super.onCleared()
        getDisposables().clear()
    }

}
