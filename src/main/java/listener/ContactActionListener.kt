/*
 * The contact parameter is nullable, so implementations must handle null; a holder keeps its
 * listener in contactActions, which is nullable too.
 */
package listener

import xyz.garvira.vxm.model.realms.TagGroup

/** What a received contact row's buttons do: message the contact, or add it to the device. */
interface ContactActionListener {
    fun onMessageContact(contact: TagGroup?)
    fun onAddContact(contact: TagGroup?)
}

/** A row that reports its contact to a ContactActionListener. */
interface ContactHolderHost {
    var contactActions: ContactActionListener?
}
