/*
 * Backs a photo-album form in a RecyclerView: one "add photo" cell at index 0, followed by photo
 * sources that come either from storage references or from local files. The items list holds both
 * kinds, so getItemViewType picks a layout from each item's runtime class, and photoForms reads
 * back only the PhotoSource entries. Tapping the add cell opens the EasyImage chooser with the
 * fragment as the caller. Tapping a photo asks for confirmation, then flips its needToBeDeleted
 * flag and updates the opacity and delete icon in place, without notifying the adapter. Callers
 * replace all photos through the photoForms setter or insert more with addPhotoForms.
 */
package com.mirivia.ekismid.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.work.entry.photo.PhotoSource
import com.mirivia.ekismid.util.applySrcAtopColorFilter
import com.mirivia.ekismid.utilities.ImageLoader

class PhotoAlbumAdapter(
    private val activity: BaseActivity,
    private val fragment: Fragment
) : widget.recycler.divider.SectionedRecyclerAdapter<RecyclerView.ViewHolder>() {

    /**
     * Mixed list of one AddPhotoPlaceholder and PhotoSource entries. The init block, the
     * photoForms setter and addPhotoForms all keep the placeholder at index 0.
     */
    private var items: MutableList<Any> = mutableListOf()

    // The first item is always the "add photo" placeholder
    init {
        items.add(AddPhotoPlaceholder())
    }

    /**
     * The getter drops the placeholder and returns the photos in display order, with their current
     * needToBeDeleted flags. The setter rebuilds the list with a fresh placeholder first, so index
     * 0 stays the add cell.
     */
    var photoForms: List<PhotoSource>
        get() {
            return items.filterIsInstance<PhotoSource>()
        }
        set(value) {
            items = mutableListOf()
            items.add(AddPhotoPlaceholder())
            items.addAll(value)
            notifyDataSetChanged()
        }

    override fun getDivider(section: Int): Drawable? {
        return ContextCompat.getDrawable(activity, R.drawable.first_last_decoration_12dp)
    }

    override fun getFirstDivider(section: Int): Drawable? {
        return ContextCompat.getDrawable(activity, R.drawable.first_last_decoration_16dp)
    }

    override fun getLastDivider(section: Int): Drawable? {
        return ContextCompat.getDrawable(activity, R.drawable.first_last_decoration_16dp)
    }

    /**
     * The section-end divider reuses the 12dp between-item drawable, while the first and last
     * edges use the 16dp one.
     */
    override fun getSectionEndDivider(section: Int, position: Int): Drawable? {
        return getDivider(section)
    }

    /**
     * Inserts at index 1, right after the placeholder, so new photos appear before existing ones.
     * For example, [plus, A, B] with [C] added becomes [plus, C, A, B].
     */
    fun addPhotoForms(photoForms: List<PhotoSource>) {
        this.items.addAll(1, photoForms)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The view type follows the item's runtime class, and any object other than the two known
     * kinds throws.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].let {
            when (it) {
                is AddPhotoPlaceholder -> TYPE_PLUS
                is PhotoSource -> TYPE_PHOTO
                else -> throw IllegalStateException()
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PhotoViewHolder) {
            items[position].let {
                // The cast holds because a PhotoViewHolder is only created for TYPE_PHOTO, which
                // is only returned for PhotoSource items.
                holder.bind(it as PhotoSource)
            }
        } else if (holder is AddPhotoViewHolder) {
            holder.itemView.setOnClickListener {
                // The fragment is passed as the caller, so the chooser's result is delivered
                // through that fragment rather than directly through the activity.
                pl.aprilapps.easyphotopicker.EasyImage.openChooserWithGallery(fragment, activity.getString(R.string.pick_photo), 0)
            }
        }
        // A holder marked non-recyclable is not put back in the shared pool, so its views and
        // click listener are not reused for a different position.
        holder.setIsRecyclable(false)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_PLUS -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.imageview_animal_photo_album_form_plus, parent, false)
                AddPhotoViewHolder(view)
            }
            TYPE_PHOTO -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.imageview_animal_photo_album_form, parent, false)
                PhotoViewHolder(view)
            }
            else -> {
                throw IllegalStateException()
            }
        }
    }

    /**
     * Empty marker type; its class alone identifies the add cell among the items.
     */
    inner class AddPhotoPlaceholder

    inner class AddPhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val plusImageView = itemView.findViewById<ImageView>(R.id.imageViewPhotoPlus)
    }

    inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val photoView = itemView.findViewById<ImageView>(R.id.imageViewAnimal)
        private val deletedView = itemView.findViewById<ImageView>(R.id.imageViewDeleted)

        init {
            // Tints the delete-mark icon with the activity's rose colour once per holder, since
            // the colour does not depend on the bound photo.
            deletedView.drawable.applySrcAtopColorFilter(activity.roseColor)
        }

        fun bind(photoForm: PhotoSource) {
            // Storage photos load from their reference and file photos from their local file; both
            // are drawn rounded into the same view.
            when (photoForm) {
                is PhotoSource.StoragePhoto -> {
                    ImageLoader.loadRoundedImage(photoForm.storageReference, photoView)
                }
                is PhotoSource.FilePhoto -> {
                    ImageLoader.loadRoundedImage(photoForm.file, photoView)
                }
            }
            // The visual state is rebuilt from the flag on every bind: a photo marked for deletion
            // shows the icon and is drawn at half opacity.
            deletedView.visibility = if (photoForm.needToBeDeleted) View.VISIBLE else View.INVISIBLE
            photoView.alpha = if (photoForm.needToBeDeleted) 0.5f else 1f

            // Tapping a photo toggles whether it is marked for deletion, after confirmation
            itemView.setOnClickListener {
                // The flag and views change only inside the positive callback, so cancelling a
                // dialog leaves both untouched. No notify call follows, because the bound holder's
                // views are updated directly.
                if (!photoForm.needToBeDeleted) {
                    MaterialDialog.Builder(activity).apply {
                        title("Supprimer cette photo ?")
                        content("Souhaitez-vous supprimer cette photo ?")
                        positiveText(android.R.string.ok)
                        negativeText(android.R.string.cancel)
                        onPositive { _, _ ->
                            photoForm.needToBeDeleted = true
                            photoView.alpha = 0.5f
                            deletedView.visibility = View.VISIBLE
                        }
                        show()
                    }
                } else {
                    MaterialDialog.Builder(activity).apply {
                        title("Ne plus supprimer cette photo ?")
                        content("Souhaitez-vous ne plus supprimer cette photo ?")
                        positiveText(android.R.string.ok)
                        negativeText(android.R.string.cancel)
                        onPositive { _, _ ->
                            photoForm.needToBeDeleted = false
                            photoView.alpha = 1f
                            deletedView.visibility = View.INVISIBLE
                        }
                        show()
                    }
                }
            }
        }
    }

    /**
     * The add cell is type 0 and photos are type 1; these values only need to agree between
     * getItemViewType and onCreateViewHolder.
     */
    private companion object {
        private const val TYPE_PLUS = 0
        private const val TYPE_PHOTO = 1
    }

}
