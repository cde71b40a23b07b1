/*
 * Lays out keyed child views in a two-column grid inside a FrameLayout. attachView and removeByKey
 * edit the GridCell list. index() then recomputes every cell's row, column and full-width flag,
 * and arrangeViews re-adds each view, sized and placed from this layout's current width and
 * height.
 */
package xyz.garvira.vxm.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import grid.GridCell
import utils.NumberUtils

class CallingGridLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = -1
) : FrameLayout(context, attrs, defStyleAttr) {
    private val views = ArrayList<GridCell>()

    private fun cell(position: Int, size: Int, key: Int, view: View?): GridCell {
        val lastCell = lastCell(position)
        var row: Int
        var column: Int
        var full: Boolean
        when {
            size == 1 -> {
                full = true
                row = 1
                column = 1
            }

            size == 2 -> {
                full = true
                row = position + 1
                column = 1
            }

            // With an odd count the first cell spans both columns: for 3 views it fills row 1 and
            // the other two share row 2.
            position == 0 -> {
                full = !NumberUtils.isEven(size)
                row = 1
                column = 1
            }

            // A new row starts after a full or right-hand cell; for 4 views this gives rows
            // 1,1,2,2 and columns 1,2,1,2.
            lastCell.fullWidth() || lastCell.column() == 2 -> {
                full = false
                row = lastCell.row() + 1
                column = 1
            }

            else -> {
                full = false
                row = lastCell.row()
                column = 2
            }
        }
        return GridCell(key, view, row, column, full)
    }

    private fun lastCell(position: Int): GridCell {
        return views.getOrNull(position - 1) ?: GridCell(1, null, 1, 1, true)
    }

    private fun index() {
        // Cells are replaced in order, so lastCell reads the predecessor already recomputed for
        // the current size.
        views.forEachIndexed { index, gridCell ->
            views[index] = cell(index, views.size, gridCell.key(), gridCell.view())
        }
    }

    private fun arrangeViews() {
        this.removeAllViews()
        val heightRows = views.maxByOrNull { it.row() }?.row() ?: 1
        // Each row gets an equal share: 900 px tall with 2 rows gives 450 px per cell.
        val cellHeight = this.height / heightRows
        val cellWidth = this.width / 2
        views.forEach { cell ->
            cell.view()?.let {
                addView(it)
                it.layoutParams.height = cellHeight
                it.layoutParams.width = if (cell.fullWidth()) this.width else cellWidth
                it.x = if (cell.column() == 1) 0f else cellWidth.toFloat()
                it.y = (if (cell.row() == 1) 0f else ((cell.row() - 1) * cellHeight).toFloat())
                cell.bindView(it)
            }
        }
    }

    fun attachView(key: Int, view: View) {
        // Duplicate keys are ignored.
        if (views.any { it.key() == key }) return
        val index = if (views.isNotEmpty()) views.lastIndex + 1 else 0
        views.add(cell(index, views.size, key, view))
        index()
        arrangeViews()
    }

    fun removeByKey(key: Int) {
        views.removeAll { it.key() == key }
        index()
        arrangeViews()
    }

}
