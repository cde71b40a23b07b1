/*
 * Keeps one EThree in a volatile field. The synchronized eThreeFor reuses it when its identity
 * matches the uid, and otherwise builds and stores a new one.
 */
package keybackup

import app.observers.AppSession
import com.virgilsecurity.android.ethree.interaction.EThree
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Holds this device's EThree, made once for the signed-in user; a new user gets a new one.
 */
object EThreeProvider {
    @Volatile
    private var eThree: EThree? = null

    @Synchronized
    private fun eThreeFor(uid: String): EThree = eThree?.takeIf { it.identity == uid } ?: EThree(uid).also { eThree = it }

    fun initEThreeAsync(scope: CoroutineScope, uid: String): Deferred<EThree> = scope.async { eThreeFor(uid) }

    fun getEThree(): EThree = eThreeFor(AppSession.uid)

    /**
     * Returns an already-completed Deferred, with the EThree fetched on the calling thread;
     * initEThreeAsync builds it inside the scope instead.
     */
    fun getEThreeAsync(): Deferred<EThree> = CompletableDeferred(getEThree())
}
