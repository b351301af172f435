/*
 * Wraps LinearLayoutManager's vertical scrolling to report whether a scroll request ran past the
 * top or bottom edge. The callback gets NONE when the full distance was consumed.
 */
package com.daltaria.pdfo.base

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class OverScrollDetectableLinearLayoutManager(
    context: Context,
    private val overScrollCallback: (OverScrollState) -> Unit,
    orientation: Int = LinearLayoutManager.VERTICAL,
    reverseLayout: Boolean = false
) : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val changeScrollAmount = super.scrollVerticallyBy(dy, recycler, state)
        // A drag at an edge consumes zero and is reported as over-scroll; no callback without a drag.
        if (dy != 0) {
            // This is the unconsumed distance. For example, dy = -30 near the top that scrolls
            // only -10 leaves -20, which gives TOP.
            val overScroll = dy - changeScrollAmount
            val overScrollState = when {
                overScroll < 0 -> OverScrollState.TOP
                overScroll > 0 -> OverScrollState.BOTTOM
                else -> OverScrollState.NONE
            }
            overScrollCallback(overScrollState)
        }
        // The consumed amount is returned unchanged, so scrolling itself behaves as in the base
        // class.
        return changeScrollAmount
    }

    enum class OverScrollState { NONE, TOP, BOTTOM }
}
