// Stands in for the divider / sticky-header RecyclerView library (adapter base and its decoration).
package widget.recycler.divider

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** An adapter that tells [ItemDividerDecoration] and the drag callback what to do per view type. */
abstract class SectionedRecyclerAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    /** Drawn between two consecutive items of the same view type. */
    open fun getDivider(viewType: Int): Drawable? = null
    /** Drawn above the first item. */
    open fun getFirstDivider(viewType: Int): Drawable? = null
    /** Drawn below the last item. */
    open fun getLastDivider(viewType: Int): Drawable? = null
    /** Drawn above an item whose previous item has another view type. */
    open fun getSectionStartDivider(viewType: Int, previousViewType: Int): Drawable? = null
    /** Drawn below an item whose next item has another view type. */
    open fun getSectionEndDivider(viewType: Int, nextViewType: Int): Drawable? = null
    /** Items of this view type stick at the top while their followers scroll under them. */
    open fun isSticky(viewType: Int): Boolean = false
    /** Items of this view type start a section. */
    open fun isHeader(viewType: Int): Boolean = false
    /** Items of this view type can be dragged. */
    open fun isDraggable(viewType: Int): Boolean = false
    /** May a dragged item of this view type move past a header of that view type into its neighbour section. */
    open fun canMoveAcross(viewType: Int, headerViewType: Int): Boolean = false
    /** The list that drag and drop reorders, in adapter positions; null: nothing moves. */
    open fun getDragItems(): ArrayList<Any>? = null
}

/** Draws the adapter's dividers per view type and its sticky header; as a touch listener, takes taps on that header. */
class ItemDividerDecoration(private val adapter: SectionedRecyclerAdapter<*>) : RecyclerView.ItemDecoration(), RecyclerView.OnItemTouchListener {
    @Suppress("UNCHECKED_CAST")
    private val binder = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    private val headers = HashMap<Int, RecyclerView.ViewHolder>()
    private var downY = -1f

    private fun type(p: Int) = adapter.getItemViewType(p)

    private fun before(p: Int): Drawable? {
        if (p == 0) return adapter.getFirstDivider(type(p))
        return if (type(p - 1) == type(p)) null else adapter.getSectionStartDivider(type(p), type(p - 1))
    }

    private fun after(p: Int): Drawable? {
        if (p == adapter.itemCount - 1) return adapter.getLastDivider(type(p))
        return if (type(p + 1) == type(p)) adapter.getDivider(type(p)) else adapter.getSectionEndDivider(type(p), type(p + 1))
    }

    private fun position(parent: RecyclerView, child: View) =
        parent.getChildAdapterPosition(child).takeIf { it in 0 until adapter.itemCount }

    private fun vertical(parent: RecyclerView) = (parent.layoutManager as? LinearLayoutManager)?.orientation != RecyclerView.HORIZONTAL

    private fun size(d: Drawable?, vertical: Boolean) = maxOf(0, (if (vertical) d?.intrinsicHeight else d?.intrinsicWidth) ?: 0)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val p = position(parent, view) ?: return
        val v = vertical(parent)
        val a = size(before(p), v)
        val b = size(after(p), v)
        if (v) outRect.set(0, a, 0, b) else outRect.set(a, 0, b, 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val v = vertical(parent)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val p = position(parent, child) ?: continue
            val l = child.left + child.translationX.toInt()
            val t = child.top + child.translationY.toInt()
            val r = l + child.width
            val b = t + child.height
            before(p)?.let { val s = size(it, v); if (v) it.setBounds(l, t - s, r, t) else it.setBounds(l - s, t, l, b); it.draw(c) }
            after(p)?.let { val s = size(it, v); if (v) it.setBounds(l, b, r, b + s) else it.setBounds(r, t, r + s, b); it.draw(c) }
        }
    }

    /** The header view of the section under the top edge, bound and laid out, with its top; null when none shows. */
    private fun sticky(parent: RecyclerView): Pair<View, Int>? {
        val first = parent.getChildAt(0) ?: return null
        var p = position(parent, first) ?: return null
        while (p >= 0 && !adapter.isSticky(type(p))) p--
        if (p < 0 || p == position(parent, first) && first.top >= 0) return null
        val holder = headers.getOrPut(type(p)) { binder.createViewHolder(parent, type(p)) }
        binder.bindViewHolder(holder, p)
        val h = holder.itemView
        h.measure(ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY),
                parent.paddingLeft + parent.paddingRight, h.layoutParams.width),
            ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED), 0, h.layoutParams.height))
        h.layout(0, 0, h.measuredWidth, h.measuredHeight)
        var top = 0
        for (i in 1 until parent.childCount) {
            val child = parent.getChildAt(i)
            val q = position(parent, child) ?: continue
            // The next header pushes this one up.
            if (q > p && adapter.isSticky(type(q))) { top = minOf(0, child.top - h.height); break }
        }
        return Pair(h, top)
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val (h, top) = sticky(parent) ?: return
        c.save()
        c.translate(parent.paddingLeft.toFloat(), top.toFloat())
        h.draw(c)
        c.restore()
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val action = e.actionMasked
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) return false
        val (h, top) = sticky(rv) ?: return false
        val inside = e.y >= top && e.y < top + h.height
        if (action == MotionEvent.ACTION_DOWN) downY = if (inside) e.y else -1f
        if (action == MotionEvent.ACTION_DOWN || !inside || downY < 0 || Math.abs(e.y - downY) > ViewConfiguration.get(rv.context).scaledTouchSlop) return false
        // A tap on the header goes to the header, not to the row drawn under it.
        h.performClick()
        return true
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
