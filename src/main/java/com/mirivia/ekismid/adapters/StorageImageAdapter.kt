/*
 * Displays a list of Firebase Storage images, one ImageView per row, with the same 16dp decoration
 * between, before and after items. Binding hands each reference to ImageLoader for a rounded load.
 * Tapping an image opens the image viewer with the storage paths of the whole current list. A null
 * list counts as empty, and Glide requests are cleared when a view is recycled.
 */
package com.mirivia.ekismid.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.utilities.FragmentNavigator
import com.mirivia.ekismid.utilities.ImageLoader
import com.bumptech.glide.Glide
import com.google.firebase.storage.StorageReference

class StorageImageAdapter(private val activity: BaseActivity, private var storageReferences: List<StorageReference>?) : widget.recycler.divider.SectionedRecyclerAdapter<StorageImageAdapter.ImageViewHolder>(){

    /**
     * A null list reports zero rows, so onBindViewHolder and its !! are only reached while the
     * list is non-null.
     */
    override fun getItemCount(): Int {
        return storageReferences?.size ?: 0
    }

    override fun getDivider(section: Int): Drawable? {
        return ContextCompat.getDrawable(activity, R.drawable.first_last_decoration_16dp)
    }

    override fun getFirstDivider(section: Int): Drawable? {
        return ContextCompat.getDrawable(activity, R.drawable.first_last_decoration_16dp)
    }

    override fun getLastDivider(section: Int): Drawable? {
        return ContextCompat.getDrawable(activity, R.drawable.first_last_decoration_16dp)
    }

    /**
     * The inflated layout's root must be an ImageView, because ImageViewHolder casts itemView to
     * one.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val holder = ImageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.imageview_animal_common, parent, false))

        return holder
    }

    override fun isSticky(section: Int): Boolean {
        return false
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bind(storageReferences!![position])
    }

    /**
     * Clearing the Glide target cancels any load still in flight, so a late result cannot appear
     * in a view already rebound to another reference.
     */
    override fun onViewRecycled(holder: ImageViewHolder) {
        super.onViewRecycled(holder)

        Glide.with(activity).clear(holder.getImageView())
    }

    fun getActivity(): BaseActivity {
        return activity
    }

    fun getStorageReferences(): List<StorageReference>? {
        return storageReferences
    }

    /**
     * Passing null empties the list, and notifyDataSetChanged redraws all rows.
     */
    fun setStorageReferences(storageReferences: List<StorageReference>?) {
        this.storageReferences = storageReferences
        notifyDataSetChanged()
    }

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView = itemView as ImageView

        fun getImageView(): ImageView {
            return imageView
        }

        fun bind(storageReference: StorageReference) {
            ImageLoader.loadRoundedImage(storageReference, imageView)

            // A new listener is set on every bind. It reads the adapter's list when the click
            // happens, not when the row was bound, so it reflects the latest setStorageReferences
            // call.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val refs = storageReferences

                    if (refs != null && refs.isNotEmpty()) {
                        // Paths keep the list order, so with 3 references the viewer gets 3 paths
                        // and adapterPosition indexes into them.
                        val remotePaths = refs.map { it.path }

                        // Opens the image viewer starting at this item's position
                        FragmentNavigator.showImages(activity, ArrayList(remotePaths), adapterPosition)
                    }
                }
            })
        }
    }
}
