/*
 * Shows a full-screen dialog with a swipeable gallery of images, one page per storage path, each
 * path resolved through the host activity's storage. The paths and a start index arrive in the
 * arguments built by newInstance. onCreate reads them back, from the saved state when there is one
 * and otherwise from the arguments, and onSaveInstanceState writes the same two values so a
 * recreated dialog gets them again. onViewCreated wires the close and share buttons and then hands
 * the paths to the pager adapter, which loads each image as its page is created. Sharing sends the
 * reference of the page being shown to the view model.
 */
package com.mirivia.ekismid.images

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.PagerAdapter
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.utilities.ImageLoader
import com.mirivia.ekismid.utils.view.ViewPagerFixed
import com.github.chrisbanes.photoview.OnPhotoTapListener
import com.github.chrisbanes.photoview.PhotoView
import com.github.chrisbanes.photoview.PhotoViewAttacher

class ImagesFragment : DialogFragment() {

    private lateinit var imagesViewModel: ImagesViewModel
    private lateinit var storageReferencePaths: ArrayList<String>
    /**
     * Start page index; it is only read from a bundle and never follows swipes, so
     * onSaveInstanceState stores the index the dialog opened with.
     */
    private var imagePosition = 0
    private lateinit var activity: BaseActivity

    companion object {
        private const val storageReferenceKey = "storageReference"
        private const val imagePositionKey = "imagePosition"

        /**
         * For example, newInstance(2, paths) opens on the third path once the view is built.
         */
        fun newInstance(imagePosition: Int, storageReferences: ArrayList<String>): ImagesFragment {
            val frag = ImagesFragment()
            val bundle = Bundle()
            bundle.putStringArrayList(storageReferenceKey, storageReferences)
            bundle.putInt(imagePositionKey, imagePosition)
            frag.arguments = bundle
            return frag
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = super.onCreateDialog(savedInstanceState)
        // The safe calls skip the animation when the dialog has no window yet.
        builder.window?.attributes?.windowAnimations = R.style.detailDialogAnimation
        return builder
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a BaseActivity. Any other activity makes this cast throw.
        activity = getActivity() as BaseActivity
        imagesViewModel = ViewModelProvider(this).get(ImagesViewModel::class.java)
        // setStyle has to run before onCreateDialog builds the dialog, so the full-screen theme is
        // set here in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // Saved state wins over the arguments on recreation; if both are null, the non-null
        // assertion throws.
        val bundle = (savedInstanceState ?: arguments)!!
        imagePosition = bundle.getInt(imagePositionKey, 0)
        // The path list must be under its key, or this throws; a missing index only falls back to
        // 0.
        storageReferencePaths = bundle.getStringArrayList(storageReferenceKey)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_images, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(imagePositionKey, imagePosition)
        outState.putStringArrayList(storageReferenceKey, storageReferencePaths)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.imageViewClose).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<ImageView>(R.id.imageViewShare).setOnClickListener {
            // The pager's current item is read at click time, so the shared reference is the page
            // on screen, not the start index.
            val storageRef = activity.storage.getReference(storageReferencePaths[requireView().findViewById<ViewPagerFixed>(R.id.viewPager).currentItem])
            imagesViewModel.share(activity, storageRef)
        }

        val viewPager = requireView().findViewById<ViewPagerFixed>(R.id.viewPager)
        // Keeps up to three pages on each side of the current one attached, so nearby images are
        // not reloaded on every swipe.
        viewPager.offscreenPageLimit = 3
        // Tapping a photo toggles the toolbar, if the view still exists
        val onPhotoTapListener = OnPhotoTapListener { _, _, _ ->
            this@ImagesFragment.view?.findViewById<RelativeLayout>(R.id.relativeLayoutToolbarPhotos)?.let {
                it.visibility = if (it.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
            }
        }

        viewPager.adapter = ImageAdapter(activity, storageReferencePaths, onPhotoTapListener)
        // An index equal to or past the list size leaves the pager on page 0; with 4 paths, index
        // 4 is ignored.
        if (storageReferencePaths.size > imagePosition) {
            viewPager.currentItem = imagePosition
        }
    }

    /**
     * Builds one zoomable PhotoView per path, and each view is also the key the pager tracks for
     * its page.
     */
    class ImageAdapter(
        private val activity: BaseActivity,
        private val storageReferencePaths: ArrayList<String>,
        private val onPhotoTapListener: OnPhotoTapListener
    ) : PagerAdapter() {

        override fun getCount(): Int {
            return storageReferencePaths.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the view itself, so a page matches only its own view.
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            val imageView = LayoutInflater.from(container.context)
                .inflate(R.layout.zoom_image, container, false) as PhotoView

            val storageRef = activity.storage.getReference(storageReferencePaths[position])
            ImageLoader.loadImage(storageRef, imageView)

            // Every page gets the same tap listener, so a tap on any image toggles the one
            // toolbar.
            PhotoViewAttacher(imageView).setOnPhotoTapListener(onPhotoTapListener)

            container.addView(imageView)
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The object is the PhotoView that instantiateItem added to the container.
            container.removeView(`object` as PhotoView)
        }

    }
}
