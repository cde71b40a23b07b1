/*
 * Wraps unbindService so the IllegalArgumentException thrown for a connection that is not
 * registered is swallowed.
 */
package connection

import android.content.Context
import android.content.ServiceConnection

/** Unbinds, also when the connection is no longer bound. */
fun Context.unbindFromService(connection: ServiceConnection) {
    try {
        unbindService(connection)
    } catch (e: IllegalArgumentException) {
    }
}
