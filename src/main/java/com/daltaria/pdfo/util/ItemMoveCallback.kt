/*
 * Turns long-press drags in a RecyclerView into calls on ItemTouchHelperContract. ItemTouchHelper
 * asks getMovementFlags which directions are allowed, calls onMove each time the dragged row
 * passes over another, and frames the drag with onSelectedChanged and clearView. The contract
 * hears about the start and the drop only for PhotosAdapter.PhotoViewHolder rows, and it alone
 * moves the data.
 */
package com.daltaria.pdfo.util

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.daltaria.pdfo.ui.pdfcreator.PhotosAdapter

/**
 * Lets the rows of a grid be reordered by long-press dragging in any direction; swiping is off.
 */
class ItemMoveCallback(private val contract: ItemTouchHelperContract) : ItemTouchHelper.Callback() {

    override fun isLongPressDragEnabled(): Boolean = true

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // All four directions are allowed because the rows sit in a grid, and the swipe flags are
        // 0 to match isItemViewSwipeEnabled.
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Adapter positions are passed as they stand at this step, so one long drag reaches the
        // contract as several one-step moves.
        contract.onRowMoved(viewHolder.adapterPosition, target.adapterPosition)
        // Returning true tells ItemTouchHelper that the move was applied, so it carries on
        // dragging from the target's position.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    /**
     * Called when a drag starts, with the row being dragged.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is PhotosAdapter.PhotoViewHolder) {
            contract.onRowSelected(viewHolder)
        }
        // super runs after the contract call, so ItemTouchHelper's own handling still happens for
        // every state, including idle.
        super.onSelectedChanged(viewHolder, actionState)
    }

    /**
     * Called when the dragged row is dropped.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // super runs first and resets the view's drag state, and then the contract restyles the
        // dropped row.
        super.clearView(recyclerView, viewHolder)
        if (viewHolder is PhotosAdapter.PhotoViewHolder) {
            contract.onRowClear(viewHolder)
        }
    }

    interface ItemTouchHelperContract {
        fun onRowMoved(fromPosition: Int, toPosition: Int)
        fun onRowSelected(photoViewHolder: PhotosAdapter.PhotoViewHolder?)
        fun onRowClear(photoViewHolder: PhotosAdapter.PhotoViewHolder?)
    }
}
