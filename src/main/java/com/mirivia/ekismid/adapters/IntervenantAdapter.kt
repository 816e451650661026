/*
 * Drives an editable, draggable list in which each IntervenantRole header is followed by the
 * UserProfile rows listed under it. A header's add icon calls searchUserCallback with a position,
 * replaceItem inserts a user there, and a user row's remove icon deletes that row. setItems keeps
 * the caller's ArrayList, getDragItems returns that same list, and inserts and removals change it
 * in place, so the caller's list sees every change. Headers and user rows use different layouts
 * and different dividers, and only user rows can be dragged.
 */
package com.mirivia.ekismid.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.R
import com.mirivia.ekismid.model.AnimalProfileExtended
import com.mirivia.ekismid.model.UserProfile
import com.mirivia.ekismid.util.applySrcAtopColorFilter
import widget.recycler.divider.SectionedRecyclerAdapter

/**
 * Rows are a flat mix of Intervenant headers and UserProfile entries. Any other object makes
 * getItemViewType throw, so setItems and replaceItem must only supply those two types.
 */
class IntervenantAdapter(
    private var context: Context,
    private val searchUserCallback: (position: Int) -> Unit
) : SectionedRecyclerAdapter<RecyclerView.ViewHolder>() {
    /**
     * View type ids that getItemViewType derives from the class of each object in items.
     */
    companion object {
        private const val HEADER_TYPE = 0
        private const val CONTENT_TYPE = 1
    }



    /**
     * Only setItems can replace the list, but its contents change through replaceItem and the
     * remove icon.
     */
    var items: ArrayList<Any> = arrayListOf()
        private set

    /**
     * Returns the live list, not a copy, so any reordering done on it changes items directly.
     */
    override fun getDragItems(): ArrayList<Any> {
        return items
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        val obj = items[position]
        return when (obj) {
            is AnimalProfileExtended.AnimalProfileFactory.IntervenantRole -> HEADER_TYPE // Profile intervenant
            is UserProfile -> CONTENT_TYPE // Intervenant Ekism User
            else -> throw IllegalStateException()
        }
    }

    override fun isHeader(type: Int): Boolean {
        return type == HEADER_TYPE
    }

    /**
     * True only for a content row followed by a header; header→content, content→content and
     * header→header all give false.
     */
    override fun canMoveAcross(previousType: Int, nextType: Int): Boolean {
        return previousType == CONTENT_TYPE && nextType == HEADER_TYPE
    }

    /**
     * nextType is ignored: a section ending on a header gets the header divider, and any other
     * type gets the content divider with a 12dp margin.
     */
    override fun getSectionEndDivider(type: Int, nextType: Int): Drawable? {
        return if (type == HEADER_TYPE)
            ContextCompat.getDrawable(context, R.drawable.divider_header_grey_transparent)
        else {
            ContextCompat.getDrawable(context, R.drawable.last_divider_content_margin_12dp)
        }
    }

    override fun isDraggable(type: Int): Boolean {
        return type == CONTENT_TYPE
    }

    /**
     * Headers get the header divider; any other type gets the content divider with a start margin.
     */
    override fun getDivider(type: Int): Drawable? {
        return if (type == HEADER_TYPE)
            ContextCompat.getDrawable(context, R.drawable.divider_header_grey_transparent)
        else {
            ContextCompat.getDrawable(context, R.drawable.divider_content_grey_transparent_margin_start)
        }
    }

    /**
     * Each view type has its own layout and holder class, and onBindViewHolder relies on this
     * pairing for its casts.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            HEADER_TYPE -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.header_type_intervenants, parent, false)
                HeaderViewHolder(v)
            }
            CONTENT_TYPE -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.intervenant_ekism_user, parent, false)
                UserViewHolder(v)
            }
            else -> throw IllegalStateException()
        }
    }

    /**
     * Inserts (does not replace) at position, which must be within 0..items.size, or ArrayList.add throws IndexOutOfBoundsException.
     */
    fun replaceItem(userProfile: UserProfile, position: Int) {
        // Later rows shift down by one: with a header at 0 and users at 1 and 2, inserting at 1
        // puts the new user at 1 and moves the old ones to 2 and 3.
        items.add(position, userProfile)
        notifyItemInserted(position)
    }

    /**
     * The holder's class already matches the object at position, because both follow from
     * getItemViewType, so the casts hold.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                holder.bind(items[position] as AnimalProfileExtended.AnimalProfileFactory.IntervenantRole)
            }
            is UserViewHolder -> {
                holder.bind(items[position] as UserProfile)
            }
        }
    }

    fun setItems(objects: ArrayList<Any>) {
        this.items = objects
        notifyDataSetChanged()
    }

    inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.textViewValue)
        private val removeIcon: ImageView = itemView.findViewById(R.id.imageView_remove)

        /**
         * The tint is applied once, when the holder is created, not on every bind.
         */
        init {
            removeIcon.drawable.applySrcAtopColorFilter(
                ContextCompat.getColor(itemView.context, R.color.colorNegativeRed))
        }

        fun bind(userProfile: UserProfile) {
            titleView.text = userProfile.safeUserName

            // Reads the holder's position when tapped, not when bound, because earlier inserts or
            // removals may have moved the row; NO_POSITION means the row is not in place yet, so
            // the tap does nothing.
            removeIcon.setOnClickListener {
                adapterPosition.let { position ->
                    if (position != RecyclerView.NO_POSITION) {
                        items.removeAt(position)
                        notifyItemRemoved(position)
                    }
                }
            }
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.textViewValue)
        private val addIcon: ImageView = itemView.findViewById(R.id.imageView_add)

        init {
            addIcon.drawable.applySrcAtopColorFilter(
                ContextCompat.getColor(itemView.context, R.color.colorPositiveGreen))
        }

        fun bind(intervenant: AnimalProfileExtended.AnimalProfileFactory.IntervenantRole) {
            // The header shows the plural string of its role.
            titleView.text = itemView.context.getString(intervenant.stringPluralResId)

            // If adapterPosition is NO_POSITION (-1) when tapped, the callback gets 0.
            addIcon.setOnClickListener {
                // Passes the slot just below this header, so a user added with replaceItem at that
                // position becomes the first entry of this group.
                searchUserCallback.invoke(adapterPosition + 1)
            }
        }
    }
}
