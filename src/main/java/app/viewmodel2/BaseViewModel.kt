package app.viewmodel2

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import io.reactivex.disposables.CompositeDisposable

@SuppressWarnings("checkResult")
open class BaseViewModel(context: Application) : AndroidViewModel(context) {

    private val disposables = CompositeDisposable()

    protected fun getDisposables(): CompositeDisposable {
        return disposables
    }

    /**
     * Disposes the container once the view model is cleared, after the base cleanup.
     */
    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
    }
}
