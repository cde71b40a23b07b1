/*
 * Joins Tag labels into one string separated by ",,," and splits such a string back into one Tag
 * per piece.
 */
package app.chat

import io.realm.RealmList
import xyz.garvira.vxm.model.realms.Tag

object NumberListHelper {
    private const val SEPARATOR = ",,,"

    fun joinNumbers(numbers: RealmList<Tag>): String {
        return numbers.joinToString(separator = SEPARATOR) { it.label.toString() }
    }

    fun joinNumberList(numbers: ArrayList<Tag>): String {
        return numbers.joinToString(separator = SEPARATOR) { it.label.toString() }
    }

    fun splitNumbers(numbersString: String): List<Tag> {
        if(numbersString.isEmpty()) return listOf()
        // For example "a,,,b" becomes Tag("a") and Tag("b").
        val parts = numbersString.split(SEPARATOR)
        if(parts.isEmpty()) return listOf()
        return parts.map { Tag(it) }
    }
}
