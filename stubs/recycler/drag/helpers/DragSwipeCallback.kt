// Stands in for the drag callback of the divider / sticky-header RecyclerView library.
package recycler.drag.helpers

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import widget.recycler.divider.SectionedRecyclerAdapter

/** Moves the adapter's draggable items up and down within its drag list, across headers where the adapter allows. */
class DragSwipeCallback : ItemTouchHelper.Callback() {
    private fun adapter(rv: RecyclerView) = rv.adapter as? SectionedRecyclerAdapter<*>

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) = makeMovementFlags(
        if (adapter(recyclerView)?.isDraggable(viewHolder.itemViewType) == true) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0, 0)

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val a = adapter(recyclerView) ?: return false
        val t = target.itemViewType
        // Nothing may go above the first header.
        return a.isDraggable(t) || a.isHeader(t) && target.adapterPosition > 0 && a.canMoveAcross(current.itemViewType, t)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val a = adapter(recyclerView) ?: return false
        val items = a.getDragItems() ?: return false
        val from = viewHolder.adapterPosition
        val to = target.adapterPosition
        if (from < 0 || to < 0) return false
        items.add(to, items.removeAt(from))
        a.notifyItemMoved(from, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
}
