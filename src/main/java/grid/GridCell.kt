/*
 * Holds a cell's fixed key and placement; the view can be null and is attached or replaced later
 * through bindView.
 */
package grid

import android.view.View

/** A view's place in CallingGridLayout: row and column from 1, or the full row. */
class GridCell(private val key: Int, private var view: View?, private val row: Int, private val column: Int,
               private val fullWidth: Boolean) {
    fun key() = key
    fun view() = view
    fun row() = row
    fun column() = column
    fun fullWidth() = fullWidth
    fun bindView(view: View) {
        this.view = view
    }
}
