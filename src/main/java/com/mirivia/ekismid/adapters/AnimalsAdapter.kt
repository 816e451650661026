/*
 * Shows a user's animal accesses as a sectioned RecyclerView list with one extra "add" cell at the
 * end. getItemCount and getItemViewType both treat the position equal to the list size as that
 * plus cell, so a null or empty list shows only the plus cell. Each animal row opens the animal
 * through the activity when tapped and loads its main photo from storage. Rows that are recycled,
 * or that have no photo, have their Glide request cleared so a reused row does not keep an old
 * image. setAnimalsAccesses replaces the list and rebinds every row.
 */
package com.mirivia.ekismid.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.model.UserAnimalsAccess
import com.mirivia.ekismid.util.applySrcAtopColorFilter
import com.mirivia.ekismid.util.getAnimalPhotoRef
import com.mirivia.ekismid.utilities.FragmentNavigator
import com.mirivia.ekismid.utilities.ImageLoader
import com.bumptech.glide.Glide

class AnimalsAdapter(
    var activity: UserActivity,
    animalsAccesses: List<UserAnimalsAccess>?
) : widget.recycler.divider.SectionedRecyclerAdapter<RecyclerView.ViewHolder>() {

    /**
     * Nullable backing list that counts as empty when null. The !! in onBindViewHolder is reached
     * only for item rows, and item rows exist only when this list holds at least one entry.
     */
    private var animalsAccesses: List<UserAnimalsAccess>? = animalsAccesses

    /**
     * All four divider hooks return the same drawable, so the first, last, between-item and
     * section-end separators all look the same.
     */
    override fun getDivider(section: Int): Drawable? {
        return ContextCompat.getDrawable(activity, R.drawable.animals_first_decoration)
    }

    override fun getFirstDivider(section: Int): Drawable? {
        return ContextCompat.getDrawable(activity, R.drawable.animals_first_decoration)
    }

    override fun getLastDivider(section: Int): Drawable? {
        return ContextCompat.getDrawable(activity, R.drawable.animals_first_decoration)
    }

    override fun getSectionEndDivider(section: Int, position: Int): Drawable? {
        return ContextCompat.getDrawable(activity, R.drawable.animals_first_decoration)
    }

    /**
     * Swaps in the whole list and calls notifyDataSetChanged without diffing, so every visible row
     * is rebound.
     */
    fun setAnimalsAccesses(userAnimalsAccesses: List<UserAnimalsAccess>) {
        animalsAccesses = userAnimalsAccesses
        notifyDataSetChanged()
    }

    // One extra item at the end for the "add animal" button
    override fun getItemCount(): Int {
        val animalsAccesses = animalsAccesses
        return (animalsAccesses?.size ?: 0) + 1
    }

    override fun getItemViewType(position: Int): Int {
        val animalsAccesses = animalsAccesses
        // The item count is size + 1, so this position is always the last one. For example, with 3
        // animals positions 0–2 are TYPE_ITEM and 3 is TYPE_PLUS; with a null list, position 0 is
        // TYPE_PLUS.
        return if (position == (animalsAccesses?.size
                ?: 0)
        ) TYPE_PLUS else TYPE_ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only animal rows need per-position binding; the plus cell sets up its click and tint
        // once, in its init block.
        if (holder is HorseViewHolder) {
            animalsAccesses!![position].let {
                holder.bind(it)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_PLUS -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_horse_plus, parent, false)
                AddHorseViewHolder(view)
            }
            TYPE_ITEM -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_horse, parent, false)
                HorseViewHolder(view)
            }
            else -> {
                // getItemViewType only ever returns the two companion constants, so any other
                // value means the two methods disagree.
                throw IllegalStateException()
            }
        }
    }

    /**
     * Clearing the Glide request stops a slow load from landing in an ImageView that has since
     * been reused for another animal.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is HorseViewHolder) {
            Glide.with(activity).clear(holder.imageView)
        }
    }

    private companion object {
        private const val TYPE_ITEM = 0
        private const val TYPE_PLUS = 1
    }

    inner class HorseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView = itemView.findViewById<TextView>(R.id.textView_animal_name)
        val imageView = itemView.findViewById<ImageView>(R.id.imageView_animal)

        fun bind(userAnimalsAccess: UserAnimalsAccess) {
            // The listener is reassigned on every bind, so a tap opens the animal currently shown
            // rather than the first one this holder displayed.
            itemView.setOnClickListener {
                activity.openAnimal(userAnimalsAccess)
            }
            nameView.text = userAnimalsAccess.name
            // With no main photo the view is cleared instead of loaded, which cancels any pending
            // request and drops the previous animal's picture from a reused holder.
            if (!userAnimalsAccess.mainPhoto.isNullOrEmpty()) {
                val photoRef = activity.storage.getAnimalPhotoRef(userAnimalsAccess.animalId, userAnimalsAccess.mainPhoto)
                ImageLoader.loadRoundedImage(photoRef, imageView)
            } else {
                Glide.with(activity).clear(imageView)
            }
        }
    }

    inner class AddHorseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val plusImageView = itemView.findViewById<ImageView>(R.id.imageView_horse_plus)

        /**
         * The plus cell carries no per-position data, so its click handler and icon tint are set
         * once per holder.
         */
        init {
            itemView.setOnClickListener {
                FragmentNavigator.showAnimalProfileForm(activity, "", "")
            }

            plusImageView.drawable.applySrcAtopColorFilter(activity.textGreyColor)
        }
    }
}
