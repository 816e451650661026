/*
 * Handles the description and video step of the market form, keeping both values in the
 * MarketFormViewModel shared through the parent fragment. Description edits are saved as they are
 * typed. The Next button validates the description and moves the parent on to the contact step.
 * Tapping the video area opens a dialog to pick a gallery video or remove the current one. A
 * picked video comes back through onActivityResult, where its length is checked, and then goes
 * through updateVideo. That method stores the choice in the ViewModel and redraws the thumbnail
 * for a local Uri or for each MarketVideo state.
 */
package com.mirivia.ekismid.market.form

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.mirivia.ekismid.FieldError
import com.mirivia.ekismid.FieldLabel
import com.mirivia.ekismid.MarketFormViewModel
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.helpers.TextChangeWatcher
import com.mirivia.ekismid.market.MarketMedia
import com.mirivia.ekismid.market.MarketVideo
import com.mirivia.ekismid.util.currentFragment
import com.mirivia.ekismid.utilities.Helpers
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.afollestad.materialdialogs.MaterialDialog
import timber.log.Timber

class MarketFormVideoFragment : Fragment() {

    companion object {
        /**
         * Request code for the gallery pick; onActivityResult ignores results that carry any other
         * code.
         */
        private const val PICK_VIDEO_REQUEST = 3334
        fun getRequestCode() = PICK_VIDEO_REQUEST
    }

    private lateinit var viewModel: MarketFormViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Same parent-scoped ViewModel as the other form steps, so the description and video
        // persist while moving between steps.
        viewModel = ViewModelProvider(parentFragment!!).get(MarketFormViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_market_form_description_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val descriptionEdit = requireView().findViewById<EditText>(R.id.editTextMarketFromDescription)
        descriptionEdit.setText(viewModel.description ?: "")
        // Each edit clears the field error and stores the trimmed text.
        descriptionEdit.addTextChangedListener(TextChangeWatcher {
            val editText = requireView().findViewById<EditText>(R.id.editTextMarketFromDescription)
            editText.error = null
            viewModel.description = it?.toString()?.trim()
        })

        val nextButton = requireView().findViewById<Button>(R.id.buttonMarketFormDescriptionNext)
        nextButton.setOnClickListener {
            val descriptionErrors = arrayListOf<FieldError<FieldLabel.PredefinedLabel>>()
            // validateDescription reports problems by adding them to the list; an empty list means
            // the description is valid.
            viewModel.validateDescription(descriptionErrors)

            if (descriptionErrors.isEmpty()) {
                // The step advances only while the parent's child fragment manager, as seen
                // through currentFragment(), reports this fragment as the current one.
                if (parentFragment!!.childFragmentManager.currentFragment() is MarketFormVideoFragment) {
                    (parentFragment as MarketFormFragment).showChildFragment(MarketFormContactFragment(), "MarketFormContactFragment")
                }
            } else {
                val editText = requireView().findViewById<EditText>(R.id.editTextMarketFromDescription)
                // Clears the earlier error so that only the current DescriptionLabel errors are
                // shown; a later error overwrites an earlier one.
                editText.error = null

                descriptionErrors.forEach {
                    if (it.label is FieldLabel.PredefinedLabel.DescriptionLabel) {
                        val editTextDescription = requireView().findViewById<EditText>(R.id.editTextMarketFromDescription)
                        editTextDescription.error = it.describe(editTextDescription.context)
                    }
                }
            }
        }

        // Redraws the stored video choice each time the view is created, which also writes the
        // same value back to the ViewModel.
        updateVideo(viewModel.video)
        requireView().findViewById<ConstraintLayout>(R.id.layoutVideo).setOnClickListener {
            // The dialog is built in stages so that the remove option can be added only when it
            // applies.
            val builder = MaterialDialog.Builder(activity!!)
                .title(R.string.action_choose)
                .positiveText(R.string.pick_video)
                .onPositive { _, _ ->
                    val intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                    // Setting the type limits the picker to video MIME types.
                    intent.type = "video/*"
                    // Calling the fragment's own startActivityForResult sends the result back to
                    // this fragment's onActivityResult.
                    startActivityForResult(intent, MarketFormVideoFragment.getRequestCode())
                }

            // Remove is offered unless the current value is already a VideoMedia holding a
            // PendingVideo. Removing stores that same state, and updateVideo then hides the
            // thumbnail.
            if (!(viewModel.video is MarketMedia.VideoMedia && (viewModel.video as MarketMedia.VideoMedia).marketVideo is MarketVideo.PendingVideo)) {
                builder.neutralText(R.string.remove_video)
                .onNeutral { _, _ ->
                    updateVideo(MarketMedia.VideoMedia(MarketVideo.PendingVideo()))
                }
            }

            builder
                .negativeText(android.R.string.cancel)
                .show()
        }
        (activity as BaseActivity).setToolbarTitle(getString(R.string.form_description_video_toolbar_title))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == PICK_VIDEO_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // A result with no intent or no Uri is ignored.
                data?.data?.let { selectedVideo ->
                    try {
                        // A player is created only to read the duration in milliseconds and is
                        // released at once; any exception while reading is logged by the catch
                        // below, and the pick is dropped.
                        val mp = MediaPlayer.create(activity!!, selectedVideo)
                        val duration = mp.duration
                        mp.release()

                        // Videos longer than 60 seconds are rejected
                        if (duration / 1000 > 60) {
                            // Reached when whole seconds exceed 60. Because of integer division,
                            // 60999 ms gives 60 and is accepted, while 61000 ms gives 61 and shows
                            // this toast.
                            Toast.makeText(activity!!, getString(R.string.toast_video_limitation), Toast.LENGTH_SHORT).show()
                        } else {
                            Timber.tag("Video").d(selectedVideo.toString())
                            updateVideo(MarketMedia.UriMedia(selectedVideo))
                        }
                    } catch (e: Exception) {
                        Timber.tag("Video").e(e)
                    }
                }
            } else {
                // A cancelled or failed pick is only logged, and the current video stays as it is.
                Timber.tag("Video").d(resultCode.toString())
            }
        }
    }

    /**
     * The ViewModel is updated first, so the choice survives view recreation.
     */
    private fun updateVideo(marketVideo: MarketMedia) {
        viewModel.video = marketVideo

        if (marketVideo is MarketMedia.UriMedia) {
            val imageView = requireView().findViewById<ImageView>(R.id.imageViewVideo)
            // Removing the old drawable first keeps the previous thumbnail from showing while
            // Glide loads the new one.
            imageView.setImageDrawable(null)

            // Glide bound to this fragment draws a frame from the local Uri, centre-cropped and
            // then rounded with corners of 4 dp converted to pixels.
            Glide.with(this)
                .load(marketVideo.uri)
                .apply(
                    RequestOptions.bitmapTransform(
                        MultiTransformation(CenterCrop(), RoundedCorners(Helpers.dpToPx(context!!, 4)))
                    )
                )
                .into(imageView)

            requireView().findViewById<ImageView>(R.id.imageViewVideo).visibility = View.VISIBLE

        } else if (marketVideo is MarketMedia.VideoMedia) {
            when (val video = marketVideo.marketVideo) {
                is MarketVideo.PendingVideo -> {
                    // PendingVideo is the no-video state, so the thumbnail is emptied and removed
                    // from the layout.
                    val imageView = requireView().findViewById<ImageView>(R.id.imageViewVideo)
                    imageView.setImageDrawable(null)
                    imageView.visibility = View.GONE
                }
                is MarketVideo.FailedVideo -> {
                    // A failed video keeps the view visible but empty.
                    val imageView = requireView().findViewById<ImageView>(R.id.imageViewVideo)
                    imageView.setImageDrawable(null)
                    imageView.visibility = View.VISIBLE
                }
                is MarketVideo.CloudflareVideo -> {
                    // A remote video shows its preview image; the old drawable is not cleared
                    // first, so it stays until Glide replaces it.
                    val imageView = requireView().findViewById<ImageView>(R.id.imageViewVideo)
                    imageView.visibility = View.VISIBLE

                    Glide.with(this)
                        .load(video.previewImageUrl)
                        .apply(
                            RequestOptions.bitmapTransform(
                                MultiTransformation(CenterCrop(), RoundedCorners(Helpers.dpToPx(context!!, 4)))
                            )
                        )
                        .into(imageView)
                }
            }
        }
    }
}
