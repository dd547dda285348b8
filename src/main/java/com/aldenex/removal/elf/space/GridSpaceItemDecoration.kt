/*
 * Insets depend only on the adapter position. With spanCount 3 and columnSpacing 30, columns 0, 1
 * and 2 get left/right insets of 0/20, 10/10 and 20/0. Each cell loses 20 px, so widths match, and
 * every inner gap is 30.
 */
package com.aldenex.removal.elf.space

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 网格间距：列与列之间 columnSpacing（分摊到两侧，各列等宽，外侧不留），行与行之间 rowSpacing（首行之上不留）。
 */
class GridSpaceItemDecoration(
    private val spanCount: Int,
    private val rowSpacing: Int,
    private val columnSpacing: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount
        outRect.left = column * columnSpacing / spanCount
        outRect.right = columnSpacing - (column + 1) * columnSpacing / spanCount
        // Positions below spanCount form the first row.
        if (position >= spanCount) outRect.top = rowSpacing
    }
}
