/*
 * Turns drag and swipe gestures into adapter positions for optional lambdas; this class moves and
 * removes nothing itself, so the listeners must change the adapter.
 */
package list

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag to reorder (up/down) and swipe to remove (left/right) for a list; positions go to the
 * move and swipe listeners.
 */
class ItemTouchCallback : ItemTouchHelper.SimpleCallback(
    ItemTouchHelper.UP or ItemTouchHelper.DOWN,
    ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
) {
    private var onMove: ((Int, Int) -> Unit)? = null
    private var onSwipe: ((Int) -> Unit)? = null

    fun setOnMoveListener(listener: (fromPosition: Int, toPosition: Int) -> Unit) {
        onMove = listener
    }

    fun setOnSwipeListener(listener: (position: Int) -> Unit) {
        onSwipe = listener
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Returns true even with no listener, so the helper treats each move as done; a position
        // may be NO_POSITION (-1) while the adapter updates.
        onMove?.invoke(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        onSwipe?.invoke(viewHolder.bindingAdapterPosition)
    }

    /**
     * Drag starts only through an explicit startDrag call, not on long press.
     */
    override fun isLongPressDragEnabled(): Boolean = false
}
