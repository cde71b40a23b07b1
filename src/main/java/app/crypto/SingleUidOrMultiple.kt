/*
 * Encryption target: one uid, or a list of CallActionType entries.
 */
package app.crypto

import xyz.garvira.vxm.model.realms.CallActionType

data class SingleUidOrMultiple(val uid: String?, val uids: List<CallActionType>?)
