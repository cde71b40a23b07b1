/*
 * Pairs a click callback for a contact with the row interface that takes it, and either side
 * accepts null.
 */
package callback

import xyz.garvira.vxm.model.realms.TagGroup

/** What a sent contact row's button does with the contact. */
interface ContactActionListener {
    fun onContactClick(contact: TagGroup?)
}

/** A row that reports its contact to a ContactActionListener. */
interface ContactHolderHost {
    fun setListener(listener: ContactActionListener?)
}
