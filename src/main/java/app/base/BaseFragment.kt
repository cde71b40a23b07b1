/*
 * Base class for the main screen's tabs; each tab provides its subscription container, which is
 * disposed when the fragment is destroyed.
 */
package app.base

import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable

/** A tab of the main screen: it is told the search query, and its subscriptions end with it. */
abstract class BaseFragment : Fragment() {
    abstract val disposables: CompositeDisposable

    /**
     * Tabs that don't search keep this empty default and ignore the query.
     */
    open fun onSearchQuery(query: String) {}

    override fun onDestroy() {
        super.onDestroy()
        // After dispose, RxJava disposes anything added later right away, so nothing subscribes
        // past the end of the tab.
        disposables.dispose()
    }
}
