/*
 * Checks how ExpandableAdapter flattens groups and children into one row list, using minimal
 * string groups and TextView holders. Only expanded groups add child rows. Each flat position has
 * a view type and, through state.getFlatItem, a child index used in binding. Toggling a group
 * fires insert or remove notifications starting just after the group's row.
 */
package app.expandable

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import holders.ChildViewHolder
import holders.GroupViewHolder
import models.ExpandableGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExpandableAdapterTest {

    class Group(val children: List<String>) : ExpandableGroup {
        override fun getChildCount() = children.size
    }

    /**
     * Only child binding does work: the text comes from the flat item's index into its parent
     * group.
     */
    class Adapter(groups: List<Group>) : ExpandableAdapter(groups) {
        override fun createGroupViewHolder(parent: ViewGroup, viewType: Int) = GroupViewHolder(TextView(parent.context))
        override fun createChildViewHolder(parent: ViewGroup, viewType: Int) = ChildViewHolder(TextView(parent.context))
        override fun bindGroupViewHolder(holder: GroupViewHolder, pos: Int, group: ExpandableGroup, index: Int) {}
        override fun bindChildViewHolder(holder: ChildViewHolder, pos: Int, parent: ExpandableGroup) {
            (holder.itemView as TextView).text = (parent as Group).children[state.getFlatItem(pos).index]
        }
    }

    @Test
    fun togglingAGroupShowsAndHidesItsChildRows() {
        val adapter = Adapter(listOf(Group(listOf("a", "b")), Group(listOf("c"))))
        val changes = mutableListOf<String>()
        // Records each notification as "+start,count" or "-start,count", so the exact ranges can
        // be compared.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { changes += "+$start,$count" }
            override fun onItemRangeRemoved(start: Int, count: Int) { changes += "-$start,$count" }
        })
        assertEquals(2, adapter.itemCount)

        // Expands group 1 (one child), notifying "+2,1"; the click then expands group 0, notifying
        // "+1,2". Both calls return false here.
        assertFalse(adapter.toggleGroup(1))
        assertFalse(adapter.onGroupClick(0))
        // Type 1 is a group row and type 2 a child row: group 0, a, b, group 1, c.
        assertEquals(listOf(1, 2, 2, 1, 2), (0 until adapter.itemCount).map { adapter.getItemViewType(it) })
        val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 2)
        // Flat position 2 is group 0's second child, so binding reads index 1, "b".
        adapter.onBindViewHolder(holder, 2)
        assertEquals("b", (holder.itemView as TextView).text)

        // A second toggle collapses group 0: it removes rows 1 and 2 ("-1,2"), returns true and
        // leaves 3 rows.
        assertTrue(adapter.toggleGroup(0))
        assertEquals(2 + 1, adapter.itemCount)
        assertEquals(listOf("+2,1", "+1,2", "-1,2"), changes)
    }
}
