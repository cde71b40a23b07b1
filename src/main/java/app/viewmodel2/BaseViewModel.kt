package app.viewmodel2

import android.app.Application
import androidx.lifecycle.AndroidViewModel

@SuppressWarnings("checkResult")
open class BaseViewModel(context: Application) : AndroidViewModel(context) {

    private val application: Application = context

    private val disposables = a7.a_2()

    protected fun getDisposables(): a7.a_2 {
        return disposables
    }

    /**
     * Calls g on the container once the view model is cleared, after the base cleanup.
     */
    override fun onCleared() {
        super.onCleared()
        disposables.g()
    }
}
