/*
 * Picks a message's encryption type: the configured string resource, or "AES" for AES-only
 * messages unless that resource is "none".
 */
package app.crypto

import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.utils.MyApp

object EncryptionTypeResolver {
    fun resolveEncryptionType(message: Message): String {
        val base = MyApp.context().getString(R.string.encryption_type)
        return if (message.isAesOnly() && !base.equals("none", ignoreCase = true)) "AES" else base
    }
}
