/*
 * Base for sign-in step fragments. While attached, the host becomes the listener if it implements
 * AuthenticationListener, and subclasses override the loading hooks.
 */
package auth

import android.content.Context
import androidx.fragment.app.Fragment

/** A sign-in step: it reports to its host and is told while a request is running. */
abstract class AuthenticationFragment : Fragment() {
    protected var listener: AuthenticationListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? AuthenticationListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    open fun onLoadingStart() {}

    open fun onLoadingEnd() {}
}
