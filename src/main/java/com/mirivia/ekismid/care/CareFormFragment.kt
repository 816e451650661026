/*
 * Shows a form for creating or editing one care record of an animal, and hands the result to
 * CareFormViewModel for saving. An empty care id means a new record; otherwise the view model
 * fetches the record and its LiveData observer fills the fields through bindCare. Picked values
 * (date, recall date, type, reminder delay, worker) live in fields, are written to the screen by
 * the set* methods, and are put in the saved-state bundle so they survive a recreation. Pickers
 * and choice dialogs go through currentDialog so that only one shows at a time. Worker and photo
 * results come back through onActivityResult.
 */
package com.mirivia.ekismid.care

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.ekismid.R
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.adapters.PhotoAlbumAdapter
import com.mirivia.ekismid.usersearch.UserInfo
import com.mirivia.ekismid.usersearch.UserSearchFragment
import com.mirivia.ekismid.helpers.DateTimePicker
import com.mirivia.ekismid.helpers.ErrorDialog
import com.mirivia.ekismid.model.Care
import com.mirivia.ekismid.model.Care.Companion.CareType
import com.mirivia.ekismid.model.Care.Companion.ReminderDelay
import com.mirivia.ekismid.model.UserProfile
import com.mirivia.ekismid.work.entry.photo.PhotoSource
import com.mirivia.ekismid.utilities.Helpers
import com.mirivia.ekismid.util.compressImage
import com.mirivia.ekismid.util.getAnimalCaresRef
import com.mirivia.ekismid.util.getCarePhotoRef
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import widget.recycler.divider.ItemDividerDecoration
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import timber.log.Timber
import java.io.File
import java.util.Date

class CareFormFragment : Fragment() {

    private lateinit var activity: BaseActivity
    private lateinit var careViewModel: CareFormViewModel
    private lateinit var animalId: String
    private lateinit var animalName: String
    private lateinit var careId: String
    private var careType: CareType? = null
    /**
     * Starts at the moment the fragment is created, so a new care is prefilled with now unless
     * saved state replaces it.
     */
    private var date: Date? = Date()
    private var recallDate: Date? = null
    private var notificationDelay: ReminderDelay? = null
    /**
     * The picker or choice dialog that is open, if any; click handlers check it so a second dialog
     * is not stacked, and onDestroyView dismisses it.
     */
    private var currentDialog: Dialog? = null
    private var isAHorse = false
    private var workerProfile: UserProfile? = null
    /**
     * Maps layout ids to views already found; created lazily and cleared in onDestroyView because
     * those views belong to the destroyed hierarchy.
     */
    private var viewCache: HashMap<Int, View?>? = null

    companion object {
        private const val ARG_ANIMAL_ID = "animalId"
        private const val ARG_ANIMAL_NAME = "animalName"
        private const val ARG_CARE_ID = "careId"
        private const val ARG_IS_A_HORSE = "isAHorse"
        private const val STATE_CARE_TYPE = "careType"
        private const val STATE_DATE = "date"
        private const val STATE_RECALL_DATE = "recallDate"
        private const val STATE_NOTIFICATION_DELAY = "notificationDelay"
        private const val STATE_WORKER = "worker"

        /**
         * An empty careId makes the form create a new care; any other value makes it load and edit
         * that care.
         */
        fun newInstance(animalId: String, animalName: String, careId: String, isAHorse: Boolean): CareFormFragment {
            return CareFormFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ANIMAL_ID, animalId)
                    putString(ARG_ANIMAL_NAME, animalName)
                    putString(ARG_CARE_ID, careId)
                    putBoolean(ARG_IS_A_HORSE, isAHorse)
                }
            }
        }
    }

    // Looks up views of the fragment's layout and keeps them until the view is destroyed.
    @Suppress("UNCHECKED_CAST")
    private fun <T : View?> findViewById(id: Int): T {
        // The cache map is created the first time any view is looked up.
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var view = cache[id]
        if (view == null) {
            // A view that is not found, or any lookup made while there is no fragment view,
            // returns null without being cached, so a later call tries the lookup again.
            view = getView()?.findViewById<View>(id) ?: return null as T
            cache[id] = view
        }
        return view as T
    }

    /**
     * The result arrives through the care LiveData observer registered in onCreate, not as a
     * return value.
     */
    private fun loadCare() {
        careViewModel.fetch(activity, animalId, careId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as BaseActivity

        // The saved state holds the same four keys as the arguments, because onSaveInstanceState
        // writes them, so after a recreation it is read in place of the arguments.
        val arguments = savedInstanceState ?: arguments!!
        animalId = arguments.getString(ARG_ANIMAL_ID)!!
        animalName = arguments.getString(ARG_ANIMAL_NAME)!!
        careId = arguments.getString(ARG_CARE_ID)!!
        isAHorse = arguments.getBoolean(ARG_IS_A_HORSE)
        // Values picked before a recreation, which the restored fields show
        savedInstanceState?.also {
            careType = it.getSerializable(STATE_CARE_TYPE) as CareType?
            date = it.getSerializable(STATE_DATE) as Date?
            recallDate = it.getSerializable(STATE_RECALL_DATE) as Date?
            notificationDelay = it.getSerializable(STATE_NOTIFICATION_DELAY) as ReminderDelay?
            workerProfile = it.getSerializable(STATE_WORKER) as UserProfile?
        }

        careViewModel = ViewModelProvider(this).get(CareFormViewModel::class.java)

        // Registered on the fragment's lifecycle, so it survives view recreation; each state
        // toggles the loading overlay.
        careViewModel.care.observe(this) { care: ViewState<Care?>? ->
            when (care) {
                is ViewState.Success -> {
                    if (care.value != null) {
                        findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.GONE
                        // A null value means the care could not be found, so the form closes
                        // instead of showing empty fields.
                        bindCare(care.value)
                    } else {
                        findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.VISIBLE
                        activity.supportFragmentManager.popBackStack()
                    }
                }
                is ViewState.Loading -> findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.VISIBLE
                is ViewState.Failure -> {
                    findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility =
                        View.VISIBLE
                    // Retrying calls loadCare again, which sends a new state to this same
                    // observer; cancelling closes the form.
                    ErrorDialog.showRetryDialog(
                        context!!,
                        { loadCare() },
                        { activity.supportFragmentManager.popBackStack() }
                    )
                }
                null -> {}
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_form_care, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_ANIMAL_ID, animalId)
        outState.putString(ARG_ANIMAL_NAME, animalName)
        outState.putString(ARG_CARE_ID, careId)
        outState.putBoolean(ARG_IS_A_HORSE, isAHorse)
        outState.putSerializable(STATE_CARE_TYPE, careType)
        outState.putSerializable(STATE_DATE, date)
        outState.putSerializable(STATE_RECALL_DATE, recallDate)
        outState.putSerializable(STATE_NOTIFICATION_DELAY, notificationDelay)
        outState.putSerializable(STATE_WORKER, workerProfile)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache?.clear()
        currentDialog?.dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Nested scrolling is turned off for both the page and the photo list.
        ViewCompat.setNestedScrollingEnabled(findViewById<ScrollView>(R.id.scrollView), false)
        ViewCompat.setNestedScrollingEnabled(findViewById<RecyclerView>(R.id.recyclerViewAlbumPhotos), false)

        findViewById<TextView>(R.id.buttonSave).setText(R.string.action_save)
        val title = getString(R.string.x_of_x, getString(R.string.work_care_title), animalName)
        activity.setToolbarTitle(title)

        // Each switch shows or hides the parent of its text field, so turning a switch off hides
        // the field; submitForm then also ignores its value.
        findViewById<Switch>(R.id.switchRecall).setOnCheckedChangeListener { _, isChecked -> (findViewById<TextInputEditText>(R.id.textInputEditTextRecall).parent as View).visibility = if (isChecked) View.VISIBLE else View.GONE }
        findViewById<Switch>(R.id.switchNotificationAlert).setOnCheckedChangeListener { _, isChecked -> (findViewById<TextInputEditText>(R.id.textInputEditTextNotificationAlert).parent as View).visibility = if (isChecked) View.VISIBLE else View.GONE }
        (findViewById<TextInputEditText>(R.id.textInputEditTextNotificationAlert).parent as View).visibility = View.GONE
        (findViewById<TextInputEditText>(R.id.textInputEditTextRecall).parent as View).visibility = View.GONE

        // The adapter holds the photos, both existing ones from storage and newly picked files;
        // submitForm and bindCare reach it through the RecyclerView.
        val photoAlbumAdapter = PhotoAlbumAdapter(this.activity, this)
        findViewById<RecyclerView>(R.id.recyclerViewAlbumPhotos).apply {
            adapter = photoAlbumAdapter
            addItemDecoration(
                ItemDividerDecoration(photoAlbumAdapter)
            )
        }

        findViewById<TextInputEditText>(R.id.textInputEditTextStartDate).setOnClickListener {
            // The check passes when no dialog was ever opened or the last one is no longer
            // showing, so a double tap cannot open two pickers.
            if (currentDialog?.isShowing != true) {
                currentDialog = DateTimePicker.showDatePicker(
                    context!!,
                    date
                ) { selectedDate: Date -> this.setDate(selectedDate) }
            }
        }
        findViewById<TextInputEditText>(R.id.textInputEditTextStartTime).setOnClickListener {
            if (currentDialog?.isShowing != true) {
                currentDialog = DateTimePicker.showTimePicker(
                    context!!,
                    date
                ) { selectedDate: Date -> setDate(selectedDate) }
            }
        }
        findViewById<TextInputEditText>(R.id.textInputEditTextRecall).setOnClickListener {
            if (currentDialog?.isShowing != true) {
                // With no recall date chosen yet the picker opens on today.
                currentDialog = DateTimePicker.showDatePicker(
                    context!!,
                    recallDate ?: Date()
                ) { selectedDate: Date -> this.setRecallDate(selectedDate) }
            }
        }
        findViewById<TextInputEditText>(R.id.textInputEditTextTypeOther).apply {
            // The whole "other" field, hint included, stays hidden until a care type is chosen;
            // setCareType makes it visible again.
            getTextInputLayout(this).visibility = View.GONE
        }
        findViewById<TextInputEditText>(R.id.textInputEditTextType).setOnClickListener {
            if (currentDialog?.isShowing != true) {
                // The titles are built from this same list in the same order, so the picked index
                // which maps straight back to careTypes.
                val careTypes = CareType.valuesFilteredByIfIsAHorse(requireContext(), isAHorse)
                val careTypesTitles = careTypes.map { careType -> activity.getString(careType.stringResId) }
                currentDialog = MaterialDialog.Builder(activity)
                    .title(getString(R.string.action_choose))
                    .items(careTypesTitles)
                    .itemsCallback { dialog: MaterialDialog?, view: View?, which: Int, text: CharSequence? -> setCareType(careTypes[which]) }
                    .show()
            }
        }
        findViewById<TextInputEditText>(R.id.textInputEditTextNotificationAlert).setOnClickListener {
            if (currentDialog?.isShowing != true) {
                // Every reminder delay is offered; the picked index maps back into the same array.
                val availableDelays = ReminderDelay.values()
                val delaysTitles = availableDelays.map { reminderDelay -> activity.getString(reminderDelay.stringResId) }
                currentDialog = MaterialDialog.Builder(activity)
                    .title(getString(R.string.action_choose))
                    .items(delaysTitles)
                    .itemsCallback { dialog: MaterialDialog?, view: View?, which: Int, text: CharSequence? -> setNotificationDelay(availableDelays[which]) }
                    .show()
            }
        }

        // The search dialog gets this fragment as its target; the chosen user comes back in
        // onActivityResult.
        findViewById<TextInputEditText>(R.id.textInputEditTextWorker).setOnClickListener { v -> UserSearchFragment.newInstance(this, null).show(activity.supportFragmentManager, "EkismMemberDialogFragment") }
        // Clears the chosen worker and hides this reset icon.
        findViewById<ImageView>(R.id.imageViewWorkReset).setOnClickListener { v -> setWorker(null) }
        // Defaults are set before any care is bound: both switches off and the date set to now, or
        // to the values picked before a recreation. Save stays disabled until a care is bound, or
        // immediately for a new care.
        findViewById<Switch>(R.id.switchRecall).isChecked = false
        findViewById<Switch>(R.id.switchNotificationAlert).setChecked(false)
        // Fills the date and time fields from the current date, which is now or the restored
        // value.
        setDate(date)
        careType?.let { setCareType(it) }
        workerProfile?.let { setWorker(it) }
        // Keeps Save disabled while an existing care is loading, so an incomplete form cannot be
        // saved.
        findViewById<TextView>(R.id.buttonSave).setEnabled(false)
        findViewById<TextView>(R.id.buttonSave).setOnClickListener { _ -> submitForm() }
        if (careId.isEmpty()) {
            findViewById<TextView>(R.id.buttonSave).setEnabled(true)
        } else {
            // After a view recreation the view model may already hold the loaded care; it is then
            // bound at once without fetching again.
            val careViewState = careViewModel.care.value
            if (careViewState is ViewState.Success<Care?>) {
                if (careViewState.value != null) {
                    bindCare(careViewState.value)
                } else {
                    activity.supportFragmentManager.popBackStack()
                }
            } else {
                // For a Loading, Failure or null state the fetch is started again; the observer
                // binds the result when it arrives.
                loadCare()
            }
        }
    }

    private fun getTextInputLayout(text: TextInputEditText): TextInputLayout {
        // Goes up two levels, since the Material edit text sits inside a frame that the
        // TextInputLayout wraps; hiding this hides the whole field.
        return text.parent.parent as TextInputLayout
    }

    private fun bindCare(care: Care) {
        // The worker is rebuilt from only the id, first name and last name of the stored profile.
        setWorker(care.workerProfile?.let { UserProfile(it.id, it.firstName, it.lastName) })
        setDate(care.date)
        // The stored type is a code looked up among all CareType values; a code with no match
        // leaves the type unset, and the "other" text is only shown for AUTRE.
        care.type?.let { careType ->
            CareType.values().firstOrNull { value -> value.code == careType }
                ?.apply {
                    setCareType(this)
                    if (this == CareType.AUTRE) {
                        care.typeOther?.let { typeOther -> findViewById<TextInputEditText>(R.id.textInputEditTextTypeOther).setText(typeOther.trim()) }
                    }
                }
        }
        care.misc?.let { findViewById<TextInputEditText>(R.id.textInputEditTextMisc).setText(it.trim()) }
        care.price?.let {
            val price = it.toDouble()
            // Whole prices drop the decimals and others use a comma; 12.0 shows as "12" and 12.5
            // as "12,5", which submitForm turns back into 12.5.
            if (price == price.toInt().toDouble()) {
                findViewById<TextInputEditText>(R.id.textInputEditTextPrice).setText(price.toInt().toString())
            } else {
                findViewById<TextInputEditText>(R.id.textInputEditTextPrice).setText(price.toString().replace(".", ","))
            }
        }
        care.typeInfo?.trim()?.takeIf { it.isNotEmpty() }?.let { typeInfo -> findViewById<TextInputEditText>(R.id.textInputEditTextTypeInfo).setText(typeInfo) }
        // Blank photo names are skipped; each remaining name becomes a storage reference under
        // this care's id.
        care.photoNames?.takeIf { it.isNotEmpty() }?.let { photoNames ->

            val photos = photoNames
                .filter { f -> !f.isBlank() }
                .map { photoName -> PhotoSource.StoragePhoto(activity.storage.getCarePhotoRef(careId, photoName)) }

            val adapter = findViewById<RecyclerView>(R.id.recyclerViewAlbumPhotos).adapter as PhotoAlbumAdapter
            adapter.photoForms = photos
        }

        // The recall switch is only switched on here, never off, since onViewCreated already left
        // it off.
        care.recallDate?.let { date ->
            setRecallDate(date)
            findViewById<Switch>(R.id.switchRecall).setChecked(true)
        }
        // Checking the switch fires its listener, which shows the reminder field before its text
        // is set below.
        findViewById<Switch>(R.id.switchNotificationAlert).setChecked(care.localNotificationDelay != null)
        setNotificationDelay(care.localNotificationDelay)
        // Save is enabled only after all fields hold the loaded values.
        findViewById<TextView>(R.id.buttonSave).setEnabled(true)
    }

    private fun submitForm() {
        Timber.tag("CareForm").d("try")

        // While an existing care has not loaded, saving would overwrite it with the form's empty
        // fields, so the tap is ignored.
        if (careId.isNotEmpty() && careViewModel.care.value !is ViewState.Success) {
            return
        }

        // Local copies of the fields let the checks below smart-cast them to non-null.
        val date = date
        val careType = careType
        // A blank "other" text counts as missing, which makes the AUTRE check below fail.
        val typeOther: String? = findViewById<TextInputEditText?>(R.id.textInputEditTextTypeOther)
            ?.text?.toString()?.trim()?.takeIf { it.isNotBlank() }

        var allValid = true

        // Date and time fields share one value, so both lose or both get their error together.
        if (date != null) {
            findViewById<TextInputEditText>(R.id.textInputEditTextStartDate).error = null
            findViewById<TextInputEditText>(R.id.textInputEditTextStartTime).error = null
        } else {
            findViewById<TextInputEditText>(R.id.textInputEditTextStartDate).error = getString(
                R.string.forms_error_empty_text,
                getString(R.string.work_date)
            )
            findViewById<TextInputEditText>(R.id.textInputEditTextStartTime).error = getString(
                R.string.forms_error_empty_text,
                getString(R.string.work_time)
            )
            allValid = false
        }

        if (careType == null) {
            findViewById<TextInputEditText>(R.id.textInputEditTextType).error = getString(
                R.string.forms_error_empty_text,
                getString(R.string.care_type)
            )
            allValid = false
        } else if (careType == CareType.AUTRE && typeOther == null) {
            findViewById<TextInputEditText>(R.id.textInputEditTextTypeOther).error = getString(
                R.string.forms_error_empty_text,
                getString(R.string.care_type_autre)
            )
            findViewById<TextInputEditText>(R.id.textInputEditTextType).error = null
            allValid = false
        } else {
            findViewById<TextInputEditText>(R.id.textInputEditTextType).error = null
            findViewById<TextInputEditText>(R.id.textInputEditTextTypeOther).error = null
        }

        // Every failed check has already marked its own field; this dialog adds a general message
        // and stops the save.
        if (!allValid) {
            MaterialDialog.Builder(activity).title(R.string.forms_error_title)
                .content(R.string.forms_error_message)
                .positiveText(android.R.string.ok)
                .show()
            return
        }

        // Always true after the validation above; the check lets the compiler treat both values as
        // non-null.
        if (date != null && careType != null) {

            Timber.tag("CareForm").d("pass")

            // A comma is read as the decimal point, so "12,5" gives 12.5; text that is not a
            // number, or empty, gives a null price.
            val price: Double? = findViewById<TextInputEditText?>(R.id.textInputEditTextPrice)
                ?.text?.toString()?.trim()?.replace(",", ".")?.toDoubleOrNull()
            val worker = workerProfile
            val misc: String? = findViewById<TextInputEditText?>(R.id.textInputEditTextMisc)
                ?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            val typeInfo: String? = findViewById<TextInputEditText?>(R.id.textInputEditTextTypeInfo)
                ?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            // A recall date or reminder delay picked earlier is dropped when its switch is off at
            // save time.
            val recallDate = if (findViewById<Switch>(R.id.switchRecall).isChecked) recallDate else null
            val notificationDelay =
                if (findViewById<Switch>(R.id.switchNotificationAlert).isChecked) notificationDelay else null
            val photoSources =
                (findViewById<RecyclerView>(R.id.recyclerViewAlbumPhotos).adapter as PhotoAlbumAdapter).photoForms
            // Disabled before saving so a second tap cannot submit the same form twice.
            findViewById<TextView>(R.id.buttonSave).isEnabled = false
            val userKey = activity.userKey
            val isNew = careId.isEmpty()
            // A new care gets a fresh key pushed under the animal's cares reference; the local
            // careId shadows the field from here on.
            val careId = if (careId.isEmpty())
                activity.database.getAnimalCaresRef(
                    animalId
                ).push().key!!
            else
                careId
            // The fragment does not wait for this call; it closes right after, so the save is left
            // to the view model.
            careViewModel.saveCare(
                userKey, isNew, animalId, animalName, careId, activity.database, activity.storage,
                date, careType, typeOther, price, worker, misc, recallDate, notificationDelay,
                typeInfo, photoSources
            )
            activity.supportFragmentManager.popBackStack()
        }
    }

    private fun setCareType(careType: CareType) {
        this.careType = careType
        findViewById<TextInputEditText>(R.id.textInputEditTextType).setText(activity.getString(careType.stringResId))
        // The outer layout is made visible on every call, while the inner frame decides
        // visibility: shown only for AUTRE.
        val textOther = findViewById<TextInputEditText>(R.id.textInputEditTextTypeOther).apply {
            getTextInputLayout(this).visibility = View.VISIBLE
        }
        (textOther.getParent() as View).visibility = if (careType == CareType.AUTRE) View.VISIBLE else View.GONE
    }

    /**
     * Keeps the field and both text fields in step; the same value fills the date field and the
     * time field.
     */
    private fun setDate(date: Date?) {
        this.date = date
        date.let {
            findViewById<TextInputEditText>(R.id.textInputEditTextStartDate).setText(
                Helpers.dateFormat.format(date)
            )
            findViewById<TextInputEditText>(R.id.textInputEditTextStartTime).setText(
                Helpers.timeFormat.format(date)
            )
        }
    }

    private fun setNotificationDelay(notificationDelay: ReminderDelay?) {
        this.notificationDelay = notificationDelay
        // A null delay clears the text field.
        findViewById<TextInputEditText>(R.id.textInputEditTextNotificationAlert).setText(
            (notificationDelay?.let { getString(it.stringResId) } ?: "")
        )
    }

    /**
     * Only the date part is shown, formatted like the start date.
     */
    private fun setRecallDate(recallDate: Date?) {
        this.recallDate = recallDate
        recallDate.let {
            findViewById<TextInputEditText>(R.id.textInputEditTextRecall).setText(
                Helpers.dateFormat.format(
                    recallDate
                )
            )
        }
    }

    /**
     * The reset icon is visible exactly when a worker is set, and the text field shows "first
     * last".
     */
    private fun setWorker(workerProfile: UserProfile?) {
        this.workerProfile = workerProfile
        if (workerProfile != null) {
            findViewById<TextInputEditText>(R.id.textInputEditTextWorker).setText(
                String.format(
                    "%s %s",
                    workerProfile.firstName,
                    workerProfile.lastName
                )
            )
            findViewById<ImageView>(R.id.imageViewWorkReset).visibility = View.VISIBLE
        } else {
            findViewById<TextInputEditText>(R.id.textInputEditTextWorker).setText("")
            findViewById<ImageView>(R.id.imageViewWorkReset).visibility = View.GONE
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 2131231 with RESULT_FIRST_USER sets a worker. The "ekismUserInfo" extra
        // must be a UserInfo or the cast throws.
        if (requestCode == 2131231) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                data?.let {
                    val userInfo: UserInfo =
                        it.getSerializableExtra("ekismUserInfo") as UserInfo
                    setWorker(
                        UserProfile(
                            userInfo.userId,
                            userInfo.firstName,
                            userInfo.lastName
                        )
                    )
                }
            }
        }

        // Every result is also passed to the image picker library, whatever the request code above
        // was.
        EasyImage.handleActivityResult(requestCode, resultCode, data, activity, object : DefaultCallback() {
            override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                // Only pick type 0 adds photos; others are left alone.
                if (type == 0) {
                    // The view may be gone by the time a result arrives, so a missing list or
                    // adapter skips the photos.
                    val photoAlbumAdapter = findViewById<RecyclerView?>(R.id.recyclerViewAlbumPhotos)?.adapter as? PhotoAlbumAdapter
                    if (photoAlbumAdapter != null) {
                        photoAlbumAdapter.apply {
                            // Each file is compressed first; files that give no compressed result
                            // are dropped before they are added as new photos.
                            addPhotoForms(imageFiles.map { file -> file.compressImage(activity) }.filterNotNull().map { file -> PhotoSource.FilePhoto(file) })
                        }
                    }
                }
            }

            // Picker errors are ignored, so the album stays as it was.
            override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
            }
        })
    }

}
