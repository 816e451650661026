/*
 * Feeds a RecyclerView with a mixed profile list: section-title strings, several Option field
 * kinds, a photo gallery, tips text, a FieldState action row and marketplace ad rows.
 * getItemViewType maps each item's runtime class to a view-type code. onCreateViewHolder inflates
 * the matching layout and holder, and onBindViewHolder casts the item back and binds it.
 * getDivider picks a divider by the same code for the sectioned base adapter. Holders are inner
 * classes so they can read the shared activity for colours, database, auth, storage and
 * navigation, and click handlers look up items[position] when tapped.
 */
package com.mirivia.ekismid.adapters

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mirivia.ekismid.MyApplication
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.AnimalActivity
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.auth.AuthActivity
import com.mirivia.ekismid.markets.VideoMarketFragment
import com.mirivia.ekismid.helpers.ShareIntentBuilder
import com.mirivia.ekismid.model.PublishRequest
import com.mirivia.ekismid.work.entry.option.FieldState
import com.mirivia.ekismid.work.entry.option.KeyedOption
import com.mirivia.ekismid.work.entry.option.Option
import com.mirivia.ekismid.work.entry.option.PlainOption
import com.mirivia.ekismid.work.entry.option.NamedOption
import com.mirivia.ekismid.work.entry.option.ValueOption
import com.mirivia.ekismid.work.entry.option.UserKeyOption
import com.mirivia.ekismid.work.entry.option.PhotoGallery
import com.mirivia.ekismid.work.entry.option.AnimalUserOption
import com.mirivia.ekismid.work.entry.option.SimpleOption
import com.mirivia.ekismid.work.entry.option.TextItem
import com.mirivia.ekismid.market.MarketState
import com.mirivia.ekismid.market.MarketUIDescription
import com.mirivia.ekismid.market.MarketVideo
import com.mirivia.ekismid.message.MessageTo
import com.mirivia.ekismid.util.applySrcAtopColorFilter
import com.mirivia.ekismid.util.convertSpToPx
import com.mirivia.ekismid.util.getAnimalPhotoRef
import com.mirivia.ekismid.util.documentMarket
import com.mirivia.ekismid.util.getAnimalCareRef
import com.mirivia.ekismid.util.getAnimalTrainingRef
import com.mirivia.ekismid.util.getUserCareRef
import com.mirivia.ekismid.util.getUserTrainingRef
import com.mirivia.ekismid.util.getUserProfileNotificationTokenRef
import com.mirivia.ekismid.utilities.FragmentNavigator
import com.mirivia.ekismid.utilities.Helpers
import com.mirivia.ekismid.utilities.ImageLoader
import com.mirivia.ekismid.utilities.ShareManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.iid.FirebaseInstanceId

import androidx.browser.customtabs.CustomTabsIntent
import com.afollestad.materialdialogs.MaterialDialog
import widget.recycler.divider.ItemDividerDecoration

/**
 * activity is used both as a Context for drawables and strings and as the source of the current
 * user key, theme colours and backend handles. items may hold only the classes getItemViewType
 * accepts; any other item throws IllegalArgumentException when the RecyclerView asks for its view
 * type.
 */
class ProfileAdapter(val activity: BaseActivity, items: List<Any> = emptyList()) : widget.recycler.divider.SectionedRecyclerAdapter<RecyclerView.ViewHolder>() {

    /**
     * Any assignment, including one through setItems, calls notifyDataSetChanged, so every visible
     * row is re-bound at once with no per-item change animation.
     */
    var items: List<Any> = items
        /**
         * Without the renamed JVM setter, the generated setItems(List) accessor would have the
         * same JVM signature as the explicit setItems function below, and the two would clash.
         */
        @JvmName("replaceItems") set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Assigns through the property setter, so it also triggers notifyDataSetChanged. The parameter
     * shadows the property, which is why this.items is needed.
     */
    fun setItems(items: List<Any>) { this.items = items }

    /**
     * Loaded on the first divider request and then reused. NONE means no locking, so these are
     * read only from the thread that calls getDivider.
     */
    val dividerHeaderDrawable: Drawable? by lazy(LazyThreadSafetyMode.NONE) {
        ContextCompat.getDrawable(activity, R.drawable.divider_header_grey_transparent) }
    val dividerContentDrawable: Drawable? by lazy(LazyThreadSafetyMode.NONE) {
        ContextCompat.getDrawable(activity, R.drawable.divider_content_grey_transparent_margin_start) }

    // Divider drawn for a given view type
    override fun getDivider(viewType: Int): Drawable? {
        // Header rows get the header divider. Value, plain, user, named, simple, key, tips and
        // animal-user rows get the content divider with a start margin. Photo gallery, action,
        // market info and description rows return null, so no divider is drawn for them.
        return when (viewType) {
            VIEW_TYPE_HEADER -> dividerHeaderDrawable
            VIEW_TYPE_FIELD_WITH_VALUE, VIEW_TYPE_FIELD_WITH_PLAIN_VALUE,
                VIEW_TYPE_USER_KEY, VIEW_TYPE_FIELD_WITH_NAMED_VALUE, VIEW_TYPE_FIELD_WITH_SIMPLE_VALUE, VIEW_TYPE_FIELD_WITH_KEY_VALUE, VIEW_TYPE_TIPS, VIEW_TYPE_ANIMAL_USER -> dividerContentDrawable
            else -> null
        }
    }

    override fun getSectionEndDivider(sectionPosition: Int, relativePosition: Int): Drawable? {
        return getDivider(sectionPosition)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * onBindViewHolder calls this again for every bind, so the class-to-code mapping here must
     * match the casts made there.
     */
    override fun getItemViewType(itemPosition: Int): Int {
        val item = items[itemPosition]
        return when {
            // The first matching `is` check wins. If one Option subclass ever extends another, the
            // order of these lines decides its row type. String items are always treated as
            // section headers.
            item is Option -> when {
                item is ValueOption -> VIEW_TYPE_FIELD_WITH_VALUE
                item is PlainOption -> VIEW_TYPE_FIELD_WITH_PLAIN_VALUE
                item is KeyedOption -> VIEW_TYPE_FIELD_WITH_KEY_VALUE
                item is UserKeyOption -> VIEW_TYPE_USER_KEY
                item is AnimalUserOption -> VIEW_TYPE_ANIMAL_USER
                item is NamedOption -> VIEW_TYPE_FIELD_WITH_NAMED_VALUE
                item is SimpleOption -> VIEW_TYPE_FIELD_WITH_SIMPLE_VALUE
                else -> throw IllegalArgumentException()
            }
            // Checked after Option. An Option subclass not listed above throws from the inner when
            // instead of falling through to these cases.
            item is String -> VIEW_TYPE_HEADER
            item is PhotoGallery -> VIEW_TYPE_PHOTO_GALLERY
            item is TextItem -> VIEW_TYPE_TIPS
            item is FieldState -> VIEW_TYPE_FIELD_ACTION
            item is PublishRequest -> VIEW_TYPE_MARKET_INFO
            item is MarketUIDescription -> VIEW_TYPE_DESCRIPTION
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Derives the row kind from the item again rather than from holder.itemViewType. Each cast
     * assumes onCreateViewHolder built the holder class paired with that code.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_HEADER -> {
                (holder as HeaderViewHolder).bindTitle(items[position] as String)
            }
            // Value and plain-value rows pass no listener, so FieldViewHolder.bind makes them
            // tappable only when the value starts with http.
            VIEW_TYPE_FIELD_WITH_VALUE -> {
                (holder as FieldViewHolder).bind(items[position] as Option, null)
            }
            VIEW_TYPE_FIELD_WITH_PLAIN_VALUE -> {
                (holder as FieldViewHolder).bind(items[position] as Option, null)
            }
            VIEW_TYPE_PHOTO_GALLERY -> {
                (holder as PhotosViewHolder).bindPhotos(items[position] as PhotoGallery)
            }
            // Like the other listeners below, this lambda reads items[position] when tapped, not
            // when bound, so it sees whatever list the adapter holds at that moment.
            VIEW_TYPE_USER_KEY -> {
                (holder as FieldViewHolder).bind(items[position] as Option, View.OnClickListener {
                    FragmentNavigator.showUserProfile(activity, (items[position] as UserKeyOption).userKeyId)
                })
            }
            // On tap, passes the option's value and then its name to Helpers.sendEmail.
            VIEW_TYPE_FIELD_WITH_NAMED_VALUE -> {
                (holder as FieldViewHolder)
                        .bind(items[position] as Option, View.OnClickListener {
                            val option = items[position] as NamedOption
                            Helpers.sendEmail(activity, option.value, option.name)
                        })
            }
            // On tap, hands the option's value to Helpers.dialPhone.
            VIEW_TYPE_FIELD_WITH_SIMPLE_VALUE -> {
                (holder as FieldViewHolder)
                        .bind(items[position] as Option, View.OnClickListener {
                            val option = items[position] as SimpleOption
                            Helpers.dialPhone(activity, option.value)
                        })
            }
            VIEW_TYPE_FIELD_ACTION -> {
                (holder as ActionViewHolder).bind(items[position] as FieldState)
            }
            // The listener built here reaches only the edit icon, because EditableFieldViewHolder
            // moves it off the row. It opens the notes dialog with the option's value and key.
            VIEW_TYPE_FIELD_WITH_KEY_VALUE -> {
                (holder as EditableFieldViewHolder)
                        .bind(items[position] as Option, View.OnClickListener {
                            val option = items[position] as KeyedOption
                            Helpers.showEditNotesDialog(activity, option.value, option.key)
                        })
            }
            VIEW_TYPE_TIPS -> {
                (holder as TipsViewHolder).bindTips((items[position] as TextItem).text)
            }
            // The tap does nothing unless the hosting activity is an AnimalActivity.
            VIEW_TYPE_ANIMAL_USER -> {
                (holder as FieldViewHolder).bind(items[position] as Option, View.OnClickListener {
                    if (activity is AnimalActivity)
                        FragmentNavigator.showShareManager(activity, (items[position] as AnimalUserOption).animalUser, false)
                })
            }
            VIEW_TYPE_MARKET_INFO -> {
                (holder as MarketAdViewHolder).bindMarketInfo(items[position] as PublishRequest)
            }
            VIEW_TYPE_DESCRIPTION -> {
                (holder as MarketDescriptionViewHolder).bindDescription(items[position] as MarketUIDescription)
            }
        }
    }

    /**
     * Five field kinds share the normal field layout. Plain-value rows reuse FieldViewHolder with
     * the label-over layout, so that layout must contain the same textViewLabel and textViewValue
     * ids. Inflating with attachToRoot false leaves the attaching to the RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            VIEW_TYPE_HEADER -> HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewholder_profile_header, parent, false))
            VIEW_TYPE_FIELD_WITH_VALUE, VIEW_TYPE_FIELD_WITH_SIMPLE_VALUE, VIEW_TYPE_FIELD_WITH_NAMED_VALUE, VIEW_TYPE_USER_KEY, VIEW_TYPE_ANIMAL_USER
                -> FieldViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewholder_profile_normal_field, parent, false))
            VIEW_TYPE_PHOTO_GALLERY -> PhotosViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewholder_photos, parent, false))
            VIEW_TYPE_FIELD_WITH_KEY_VALUE -> EditableFieldViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewholder_profile_label_over_normal_field_action, parent, false))
            VIEW_TYPE_FIELD_WITH_PLAIN_VALUE -> FieldViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewholder_profile_label_over_normal_field, parent, false))
            VIEW_TYPE_FIELD_ACTION -> ActionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewholder_profile_action_field, parent, false))
            VIEW_TYPE_TIPS -> TipsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewholder_tips, parent, false))
            VIEW_TYPE_MARKET_INFO -> MarketAdViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewholder_market_ad_info, parent, false))
            VIEW_TYPE_DESCRIPTION -> MarketDescriptionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewholder_market_ad_description, parent, false))
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * For an enabled value that has no listener and is not a URL, FieldViewHolder.bind sets no row
     * listener. Clearing it here keeps a reused holder from running the previous row's action.
     * Only itemView is cleared; the edit icon's listener is set again on every
     * EditableFieldViewHolder bind.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        holder.itemView.setOnClickListener(null)
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindTitle(title: String) {
            itemView.findViewById<TextView>(R.id.textViewTitle).text = title
        }
    }

    class TipsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindTips(tips: String) {
            itemView.findViewById<TextView>(R.id.textViewTips).text = tips
        }
    }

    /**
     * Inner so it can pass the adapter's activity to the nested StorageImageAdapter. Each holder
     * owns one nested adapter for its whole lifetime.
     */
    inner class PhotosViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Starts empty and gets new references through setStorageReferences on each bindPhotos.
         */
        private val photosAdapter: StorageImageAdapter = StorageImageAdapter(activity, ArrayList())

        /**
         * The adapter and decoration are attached once here, not in bindPhotos, so rebinding never
         * stacks extra ItemDividerDecoration instances.
         */
        init {
            itemView.findViewById<RecyclerView>(R.id.recyclerView).adapter = photosAdapter
            itemView.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(ItemDividerDecoration(photosAdapter))
        }

        fun bindPhotos(photosField: PhotoGallery) {
            // An empty title hides the heading with GONE, which also frees its space. A non-empty
            // title must set VISIBLE again because a recycled holder may have hidden it.
            if (photosField.title.isNotEmpty()) {
                itemView.findViewById<TextView>(R.id.textViewTitle).text = photosField.title
                itemView.findViewById<TextView>(R.id.textViewTitle).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.textViewTitle).visibility = View.GONE
            }

            photosAdapter.setStorageReferences(photosField.photos)
        }
    }

    /**
     * Open so EditableFieldViewHolder can reuse the label and value binding. The two TextViews are
     * looked up once per holder.
     */
    open inner class FieldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val labelView: TextView = itemView.findViewById(R.id.textViewLabel)
        private val valueView: TextView = itemView.findViewById(R.id.textViewValue)

        /**
         * An enabled field has three outcomes. With a listener, the row is tappable and its value
         * is rose. Without a listener but with a value starting with http, a tap opens the value
         * in a Custom Tab, also in rose. Otherwise the value is grey. A disabled field loses its
         * row listener and uses the light grey colour.
         */
        open fun bind(field: Option,
                      listener: View.OnClickListener?) {
            labelView.text = field.label
            valueView.text = field.value
            if(field.enable) {
                if (listener != null) {
                    itemView.setOnClickListener(listener)
                    valueView.setTextColor(activity.roseColor)
                } else if(field.value.startsWith("http")) {
                    itemView.setOnClickListener {
                        val customTabsIntent = CustomTabsIntent.Builder().build()
                        customTabsIntent.launchUrl(itemView.context, Uri.parse(field.value))
                    }
                    valueView.setTextColor(activity.roseColor)
                }
                else {
                    // No listener is set here. onViewRecycled clears any listener left from an
                    // earlier bind.
                    valueView.setTextColor(activity.textGreyColor)
                }
            }
            else {
                itemView.setOnClickListener(null)
                valueView.setTextColor(activity.greyLightColor)
            }
        }
    }

    /**
     * Uses the label-over layout with an edit icon. The caller's listener is moved from the whole
     * row onto that icon.
     */
    inner class EditableFieldViewHolder(itemView: View) : FieldViewHolder(itemView) {

        init {
            // mutate gives this ImageView its own drawable state, so the rose tint does not spread
            // to other views that loaded the same drawable resource. This runs once per holder,
            // not on every bind.
            val drawable = itemView.findViewById<ImageView>(R.id.imageViewEdit).drawable.mutate()
            drawable.applySrcAtopColorFilter(activity.roseColor)
        }

        override fun bind(field: Option,
                      listener: View.OnClickListener?) {
            // Passing null keeps a row tap from opening the notes dialog. An enabled value
            // starting with http still opens a Custom Tab on tap.
            super.bind(field, null)
            itemView.findViewById<ImageView>(R.id.imageViewEdit).setOnClickListener(listener)
            // textViewValueAction is set to grey on every bind. The value view's colour comes from
            // super.bind.
            itemView.findViewById<TextView>(R.id.textViewValueAction).setTextColor(activity.textGreyColor)
        }
    }

    /**
     * Inner so it can use the activity's strings, database, auth and firestore handles. At most
     * one FieldState branch runs per bind. Each branch sets its own textViewAction label and a
     * click handler that opens a MaterialDialog confirmation, and the dialog's positive button
     * does the work.
     */
    inner class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(action: FieldState) {
            // This holder is never reused. Each FieldState branch sets text, colours, background,
            // click handlers and instruction visibility without resetting what other branches set.
            // For example, LoadingState makes the button white on a rose background. Reuse would
            // carry that styling into a delete or disconnect row.
            setIsRecyclable(false)

            // Disconnect. On confirm, the notification token entry for this user is removed if a
            // token is available. The user is then signed out and AuthActivity starts in a cleared
            // task.
            if (action is FieldState.NoneState) {
                itemView.findViewById<TextView>(R.id.textViewAction).text = activity.getString(R.string.user_disconnect_action)
                itemView.findViewById<TextView>(R.id.textViewAction)
                        .setOnClickListener {
                            val builder = MaterialDialog.Builder(activity)
                            builder.title(activity.getString(R.string.user_disconnect))
                            builder.content(R.string.user_disconnect_message)
                            builder.positiveText(activity.getString(R.string.user_disconnect_action))
                            builder.negativeText(android.R.string.cancel)
                            builder.onPositive { _, _ ->
                                val token = FirebaseInstanceId.getInstance().token
                                // The token can be null, and then only the sign-out and navigation
                                // run.
                                if (token != null) {
                                    activity.database.getUserProfileNotificationTokenRef(activity.userKey, token).removeValue()
                                }
                                activity.auth.signOut()
                                val intent = Intent(activity, AuthActivity::class.java)
                                // NEW_TASK with CLEAR_TASK empties the back stack, so Back from
                                // AuthActivity cannot return to this profile. finish then closes
                                // the current activity as well.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                activity.startActivity(intent)
                                activity.finish()
                            }
                            builder.show()
                        }
            }
            else if (action is FieldState.EmptyState) {
                // Animal deletion. The positive action works only inside an AnimalActivity with a
                // non-empty animalKey; otherwise confirming changes nothing.
                itemView.findViewById<TextView>(R.id.textViewAction).text = activity.getString(R.string.animal_delete_title)
                itemView.findViewById<TextView>(R.id.textViewAction)
                        .setOnClickListener {
                            val builder = MaterialDialog.Builder(activity)
                            builder.title(activity.getString(R.string.animal_delete_title))
                            builder.content(R.string.animal_delete_message)
                            builder.positiveText(activity.getString(R.string.action_delete))
                            builder.negativeText(android.R.string.cancel)
                            builder.onPositive { _, _ ->
                                if (activity is AnimalActivity) {
                                    val animalKey = activity.animalKey
                                    if (animalKey.isNotEmpty()) {
                                        // The animal node and the user's link to it are removed by
                                        // two independent removeValue calls. Neither result is
                                        // awaited before navigating to UserActivity.
                                        activity.database.getReference("animals").child(animalKey).removeValue()
                                        activity.database.getReference("users").child(activity.userKey).child("animals").child(animalKey).removeValue()
                                        val intent = Intent(activity, UserActivity::class.java)
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        activity.startActivity(intent)
                                        activity.finish()
                                    }
                                }
                            }
                            builder.show()
                        }
            }
            else if (action is FieldState.TrainingLink) {
                // Training deletion. Both ids must be non-empty. The training is removed under the
                // animal and under the current user, and onBackPressed then leaves without waiting
                // for either write.
                itemView.findViewById<TextView>(R.id.textViewAction).text = activity.getString(R.string.training_delete_title)
                itemView.findViewById<TextView>(R.id.textViewAction)
                        .setOnClickListener {
                            val builder = MaterialDialog.Builder(activity)
                            builder.title(activity.getString(R.string.training_delete_title))
                            builder.content(R.string.training_delete_message)
                            builder.positiveText(activity.getString(R.string.action_delete))
                            builder.negativeText(android.R.string.cancel)
                            builder.onPositive { _, _ ->
                                if(action.animalId.isNotEmpty() && action.trainingId.isNotEmpty()) {
                                    activity.database.getAnimalTrainingRef(action.animalId, action.trainingId).removeValue()
                                    activity.database.getUserTrainingRef(activity.userKey, action.trainingId).removeValue()
                                    activity.onBackPressed()
                                }
                            }
                            builder.show()
                        }
            }
            else if (action is FieldState.CareLink) {
                // Same pattern as the training branch, using careId and the care references.
                itemView.findViewById<TextView>(R.id.textViewAction).text = activity.getString(R.string.care_delete_title)
                itemView.findViewById<TextView>(R.id.textViewAction)
                        .setOnClickListener {
                            val builder = MaterialDialog.Builder(activity)
                            builder.title(activity.getString(R.string.care_delete_title))
                            builder.content(R.string.care_delete_message)
                            builder.positiveText(activity.getString(R.string.action_delete))
                            builder.negativeText(android.R.string.cancel)
                            builder.onPositive { _, _ ->
                                if(action.animalId.isNotEmpty() && action.careId.isNotEmpty()) {
                                    activity.database.getAnimalCareRef(action.animalId, action.careId).removeValue()
                                    activity.database.getUserCareRef(activity.userKey, action.careId).removeValue()
                                    activity.onBackPressed()
                                }
                            }
                            builder.show()
                        }
            }
            else if (action is FieldState.LoadingState) {
                // The only branch that shows textViewInstructions and restyles the button. The
                // shared text is the invite message, then a blank line, then a fixed link.
                itemView.findViewById<TextView>(R.id.textViewAction).text = activity.getString(R.string.animal_invite)
                itemView.findViewById<TextView>(R.id.textViewInstructions).text = activity.getString(R.string.animal_invite_instructions)
                itemView.findViewById<TextView>(R.id.textViewInstructions).visibility = View.VISIBLE

                itemView.findViewById<TextView>(R.id.textViewAction).setTextColor(Color.WHITE)
                itemView.findViewById<TextView>(R.id.textViewAction).background = ContextCompat.getDrawable(activity, R.drawable.border_radius_rose)
                itemView.findViewById<TextView>(R.id.textViewAction)
                        .setOnClickListener {
                            try {
                                val builder = ShareIntentBuilder(activity)
                                builder.withChooserTitle(activity.getString(R.string.app_name))
                                builder.withSubject(activity.getString(R.string.animal_invite_subject))
                                builder.withText(activity.getString(R.string.animal_invite_message) + "\n\n" + "http://share.example/invite")
                                builder.share()
                            }
                            catch(e: Exception) {

                            }
                        }
            }
            else if (action is FieldState.ErrorState) {
                // The label and message come from the not-owner strings, and the dialog has no
                // title. On confirm, removal is handed to ShareManager.deleteAnimal, but only
                // inside an AnimalActivity with a non-empty animalKey.
                itemView.findViewById<TextView>(R.id.textViewAction).text = activity.getString(R.string.animal_delete_not_owner_button_title)
                itemView.findViewById<TextView>(R.id.textViewAction).setOnClickListener {
                    val builder = MaterialDialog.Builder(activity)
                    builder.content(R.string.animal_delete_not_owner_message)
                    builder.positiveText(activity.getString(R.string.action_delete))
                    builder.negativeText(android.R.string.cancel)
                    builder.onPositive { _, _ ->
                        if (activity is AnimalActivity) {
                            val animalKey = activity.animalKey
                            if (animalKey.isNotEmpty()) {
                                ShareManager.deleteAnimal(activity)
                            }
                        }
                    }
                    builder.show()
                }
            }
            else if(action is FieldState.AnimalLink) {
                // On confirm, deletes the Firestore market document that documentMarket finds for
                // animalId, then goes back without awaiting the delete.
                itemView.findViewById<TextView>(R.id.textViewAction).text = activity.getString(R.string.delete_market)
                itemView.findViewById<TextView>(R.id.textViewAction)
                        .setOnClickListener {
                            val builder = MaterialDialog.Builder(activity)
                            builder.content(R.string.market_delete_confirmation)
                            builder.positiveText(activity.getString(R.string.action_delete))
                            builder.negativeText(android.R.string.cancel)
                            builder.onPositive { _, _ ->
                                activity.firestore.documentMarket(action.animalId).delete()
                                activity.onBackPressed()
                            }
                            builder.show()
                        }
            }
        }
    }

    inner class MarketDescriptionViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val descriptionView: TextView = itemView.findViewById(R.id.textViewDescription)
        private val descriptionTranslationView: TextView = itemView.findViewById(R.id.textViewDescriptionTranslation)

        fun bindDescription(marketUIDescription: MarketUIDescription) {
            descriptionView.text = marketUIDescription.description

            // Only null hides the translation. An empty string leaves the view VISIBLE with no
            // text.
            if(marketUIDescription.descriptionTranslation != null) {
                descriptionTranslationView.text = marketUIDescription.descriptionTranslation
                descriptionTranslationView.visibility = View.VISIBLE
            }
            else {
                descriptionTranslationView.visibility = View.GONE
            }
        }
    }

    /**
     * Binds one marketplace ad: its media, an owner-only state panel with publish and renew
     * buttons, the title and its translation, price, location, start date, and the call, favourite
     * and message actions. Views are shown and hidden in paired branches because one holder is
     * reused across different ads.
     */
    inner class MarketAdViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val constraintLayout: ConstraintLayout = itemView.findViewById(R.id.constraintLayoutMarketAdState)
        private val photoView: ImageView = itemView.findViewById(R.id.imageViewMarketAd)
        private val playVideoIcon: ImageView = itemView.findViewById(R.id.imageViewPlayVideo)
        private val videoProcessingLayout: LinearLayout = itemView.findViewById(R.id.linearLayoutVideoIsProcessing)
        private val stateView: TextView = itemView.findViewById(R.id.textViewMarketAdState)
        private val publishButton: Button = itemView.findViewById(R.id.buttonMarketAdPublish)
        private val renewButton: Button = itemView.findViewById(R.id.buttonMarketAdRenew)
        private val titleView: TextView = itemView.findViewById(R.id.textViewMarketAdTitle)
        private val titleTranslationView: TextView = itemView.findViewById(R.id.textViewMarketAdTitleTranslation)
        private val priceView: TextView = itemView.findViewById(R.id.textViewMarketAdPrice)
        private val locationView: TextView = itemView.findViewById(R.id.textViewMarketAdLocation)
        private val publishStartDateView: TextView = itemView.findViewById(R.id.textViewMarketAdPublishStartDate)
        private val messageActionView: ImageView = itemView.findViewById(R.id.imageViewMarketAdActionMessage)
        private val phoneActionView: ImageView = itemView.findViewById(R.id.imageViewMarketAdActionPhone)
        private val phoneActionTextView: TextView = itemView.findViewById(R.id.textViewMarketAdActionPhone)
        private val favoriteActionView: ImageView = itemView.findViewById(R.id.imageViewMarketAdActionFavorite)
        private val favoriteActionTextView: TextView = itemView.findViewById(R.id.textViewMarketAdActionFavorite)

        /**
         * compoundDrawables[0] is the left drawable, and the cast fails if either button's layout
         * has none. The white tint is applied once per holder.
         */
        init {
            (publishButton.compoundDrawables[0] as Drawable).applySrcAtopColorFilter(Color.WHITE)
            (renewButton.compoundDrawables[0] as Drawable).applySrcAtopColorFilter(Color.WHITE)
        }

        fun bindMarketInfo(marketInfo: PublishRequest) {
            val ad = marketInfo.marketAd
            val animalProfile = marketInfo.animalProfileExtended

            // A Cloudflare video shows a Glide thumbnail with a play icon and opens
            // VideoMarketFragment on tap. Any other video value shows the animal's main photo from
            // storage instead.
            if(ad.video is MarketVideo.CloudflareVideo) {
                playVideoIcon.visibility = View.VISIBLE
                val imageUrl = ad.video.imageUrl

                Glide.with(itemView.context)
                        .load(imageUrl)
                        .apply(RequestOptions.bitmapTransform(com.bumptech.glide.load.resource.bitmap.CenterCrop())
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                                .placeholder(2131230815))
                        .into(photoView)

                photoView.setOnClickListener {
                    // Uses the videoUrl of the ad bound here, which this lambda captures.
                    VideoMarketFragment.newInstance(ad.video.videoUrl)
                            .show(activity.supportFragmentManager, "VideoMarketFragment")
                }
            }
            else {
                ImageLoader
                        .loadImageWithPlaceholder(activity.storage.getAnimalPhotoRef(ad.animal.id, ad.animal.mainPhoto), photoView)
                playVideoIcon.visibility = View.GONE
                // Clearing the listener matters when this holder last showed a video ad.
                photoView.setOnClickListener(null)
            }

            // Only FailedVideo shows linearLayoutVideoIsProcessing; every other video value hides
            // it.
            if(ad.video is MarketVideo.FailedVideo) {
                videoProcessingLayout.visibility = View.VISIBLE
            }
            else {
                videoProcessingLayout.visibility = View.GONE
            }

            // The state panel, with its publish and renew buttons, is shown only when the current
            // user posted the ad.
            if(activity.userKey == ad.user.id) {
                constraintLayout.visibility = View.VISIBLE
                val resources = ad.state.getStateString(itemView.context)

                // getStateString returns a pair. The second value is the label text, and the first
                // its colour.
                stateView.text = resources.second
                stateView.setTextColor(resources.first)
                // Draft shows only Publish. Published and expired shows only Renew. Published and
                // still running shows neither. Both buttons call marketInfo.publish().
                if(ad.state is MarketState.DraftState) {
                    publishButton.setOnClickListener {
                        marketInfo.publish()
                    }
                    publishButton.visibility = View.VISIBLE

                    renewButton.setOnClickListener(null)
                    renewButton.visibility = View.GONE
                }
                else if(ad.state is MarketState.PublishedState) {
                    if((ad.state as MarketState.PublishedState).isExpired()) {
                        renewButton.setOnClickListener {
                            marketInfo.publish()
                        }
                        renewButton.visibility = View.VISIBLE

                        publishButton.setOnClickListener(null)
                        publishButton.visibility = View.GONE
                    }
                    else {
                        publishButton.setOnClickListener(null)
                        renewButton.setOnClickListener(null)

                        publishButton.visibility = View.GONE
                        renewButton.visibility = View.GONE
                    }
                }
            }
            else {
                constraintLayout.visibility = View.GONE
            }

            titleView.text = ad.title
            // A null getLocaleTitle hides the translation line. The method is called again to fill
            // the text.
            if(ad.getLocaleTitle() != null) {
                titleTranslationView.text = ad.getLocaleTitle()
                titleTranslationView.visibility = View.VISIBLE
            }
            else {
                titleTranslationView.visibility = View.GONE
            }

            if(ad.price != null) {
                // The price is formatted with the application's marketExchange. The first lambda
                // yields 20sp black spans and the second 14sp spans in black_transparency_45. Each
                // call builds new span objects, so span instances are never shared between ranges.
                priceView.text = ad.price.price.getLocalePrice((activity.application as MyApplication).marketExchange, {
                    listOf(AbsoluteSizeSpan(itemView.context.convertSpToPx(20f)), ForegroundColorSpan(Color.BLACK))
                }, {
                    listOf(AbsoluteSizeSpan(itemView.context.convertSpToPx(14f)), ForegroundColorSpan(ContextCompat.getColor(itemView.context, R.color.black_transparency_45)))
                })
                priceView.visibility = View.VISIBLE
            }
            else {
                priceView.visibility = View.GONE
            }

            locationView.text = ad.location.fullAddress

            if(ad.state is MarketState.PublishedState) {
                // The start date appears only for published ads and is formatted with the view's
                // context.
                publishStartDateView.text = (ad.state as MarketState.PublishedState).getStartDate(itemView.context)
                publishStartDateView.visibility = View.VISIBLE
            }
            else {
                publishStartDateView.visibility = View.GONE
            }

            // The phone action needs a non-null, non-empty number. ACTION_DIAL opens the dialer
            // with the number filled in and does not place the call, so no call permission is
            // needed.
            if(ad.user.phone != null && ad.user.phone!!.isNotEmpty()) {
                phoneActionView.visibility = View.VISIBLE
                phoneActionTextView.visibility = View.VISIBLE

                phoneActionView.setOnClickListener {
                    activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ad.user.phone)))
                }
            }
            else {
                phoneActionView.visibility = View.GONE
                phoneActionTextView.visibility = View.GONE
            }

            // The tint is rose when the current userKey is among the followers and white
            // otherwise, including when followers is null. For example, followers ["a","b"] with
            // userKey "b" give rose.
            val followed = ad.followers?.firstOrNull { it == activity.userKey }
            favoriteActionView.setColorFilter(if(followed != null) activity.roseColor else Color.WHITE)

            favoriteActionView.setOnClickListener {
                // Recomputed on tap from the ad's current followers rather than reusing the
                // bind-time value. With userKey "b" in the list it calls
                // removeFromMyFavorites("b"), otherwise addToMyFavorites. The tint changes only on
                // a later bind.
                val followed = ad.followers?.firstOrNull { it == activity.userKey }
                if(followed != null) {
                    ad.removeFromMyFavorites(activity.userKey)
                }
                else {
                    ad.addToMyFavorites(activity.userKey)
                }
            }
            favoriteActionView.visibility = View.VISIBLE
            favoriteActionTextView.visibility = View.VISIBLE

            // The ad title becomes the prefilled message, addressed to the poster's email and id.
            messageActionView.setOnClickListener {
                val message = ad.title
                FragmentNavigator.showMarketMessage(activity, message, MessageTo(ad.user.email, ad.user.id))
            }
        }
    }

    /**
     * Each row kind needs a distinct value. getItemViewType, onCreateViewHolder, onBindViewHolder
     * and getDivider must all agree on these.
     */
    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_FIELD_WITH_VALUE = 1
        private const val VIEW_TYPE_FIELD_WITH_PLAIN_VALUE = 2
        private const val VIEW_TYPE_PHOTO_GALLERY = 3
        private const val VIEW_TYPE_USER_KEY = 4
        private const val VIEW_TYPE_FIELD_WITH_NAMED_VALUE = 5
        private const val VIEW_TYPE_FIELD_WITH_SIMPLE_VALUE = 6
        private const val VIEW_TYPE_FIELD_ACTION = 7
        private const val VIEW_TYPE_FIELD_WITH_KEY_VALUE = 8
        private const val VIEW_TYPE_TIPS = 9
        private const val VIEW_TYPE_ANIMAL_USER = 10
        private const val VIEW_TYPE_MARKET_INFO = 11
        private const val VIEW_TYPE_DESCRIPTION = 12
    }
}
