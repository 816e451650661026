/*
 * Shows a form for creating or editing one training of an animal and hands the entered values to
 * TrainingFormViewModel for saving. onCreate reads the animal and training ids from saved state or
 * arguments and observes the view model's training state. onViewCreated wires the pickers and
 * either enables Save for a new training or fills the form from a loaded one. The setter methods
 * keep the picked values in fields and mirror them into the matching text fields, and submit reads
 * those fields plus the free-text inputs. The picked values also go into the saved instance state,
 * so a recreated form keeps them.
 */
package com.mirivia.ekismid.training.form

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.mirivia.ekismid.R
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.usersearch.UserInfo
import com.mirivia.ekismid.usersearch.UserSearchFragment
import com.mirivia.ekismid.helpers.DateTimePicker
import com.mirivia.ekismid.helpers.ErrorDialog
import com.mirivia.ekismid.model.Training
import com.mirivia.ekismid.model.UserProfile
import com.mirivia.ekismid.util.getAnimalTrainingsRef
import com.mirivia.ekismid.utilities.Helpers
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.afollestad.materialdialogs.MaterialDialog
import timber.log.Timber
import java.util.Date
import java.util.Locale

class TrainingFormFragment : Fragment() {
    /**
     * Shadows Fragment.getActivity with a typed reference assigned in onCreate, so any use before
     * onCreate throws.
     */
    private lateinit var activity: BaseActivity
    private lateinit var viewModel: TrainingFormViewModel
    private lateinit var animalId: String
    private lateinit var animalName: String
    /**
     * An empty id means a new training, so Save is enabled at once and submit pushes a fresh key;
     * a non-empty id means an edit that must load first.
     */
    private lateinit var trainingId: String
    /**
     * When false, the type chooser is hidden, the type is forced to AUTRE and the free-text field
     * takes the general type hint.
     */
    private var isAHorse = false

    private var trainingType: Training.TrainingType? = null
    private var workerProfile: UserProfile? = null
    /**
     * A new form starts at the current moment; saved state can replace this, even with null.
     */
    private var date: Date? = Date()
    /**
     * NONE hides the periodicity section until another value is chosen.
     */
    private var periodicity = Training.Periodicity.NONE
    private var periodicityEndDate: Date? = null

    /**
     * One shared dialog for every chooser: each click handler opens a new one only when this one
     * is not showing, so at most one picker is on screen, and onDestroyView dismisses it.
     */
    private var dialog: Dialog? = null

    private fun getTextInputLayout(text: EditText): TextInputLayout {
        // Relies on each field sitting in a wrapper inside a TextInputLayout; the cast throws
        // ClassCastException for any other nesting.
        return text.parent.parent as TextInputLayout
    }

    /**
     * Copies a loaded training into the fields through the same setters the pickers use, so the
     * backing fields and the text stay in step. It calls requireView, so it may only run while the
     * view exists.
     */
    private fun fillForm(training: Training) {
        training.workerProfile?.let {
            // Only the id and the two names are carried over into a new UserProfile.
            setWorkerProfile(UserProfile(it.id, it.firstName, it.lastName))
        }

        setDate(training.date)

        if (isAHorse) {
            training.type?.let { code ->
                Training.TrainingType.values().firstOrNull { it.code == code }?.let {
                    setTrainingType(it)

                    if (it == Training.TrainingType.AUTRE) {
                        training.typeOther?.let {
                            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextTypeOther)
                                .setText(it.trim())
                        }
                    }
                }
            }
        } else {
            // Repeats the non-horse setup from onViewCreated so the hidden type field and the hint
            // stay as set there when a training is filled in.
            setTrainingType(Training.TrainingType.AUTRE)
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextType).let {
                getTextInputLayout(it).visibility = View.GONE
            }

            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextTypeOther).let {
                getTextInputLayout(it).hint = requireContext().getString(R.string.training_type)
            }
            training.typeOther?.let {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextTypeOther).setText(it.trim())
            }
        }
        training.misc?.let {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextMisc).setText(it.trim())
        }
        training.price?.let {
            // Whole prices drop the decimal part: 12.0 shows as "12", while 12.5 shows as "12,5"
            // with a comma, which submit turns back into a dot.
            if (it == it.toInt().toDouble()) {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextPrice).setText(it.toInt().toString())
            } else {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextPrice).setText(it.toString().replace(".",","))
            }
        }
        training.duration?.let {
            // Zero or negative durations leave both fields empty. A duration of 95 gives 95 / 60 =
            // 1 and 95 % 60 = 35, shown as "01" and "35".
            if (it.toInt() > 0) {
                val hours = it.toInt() / 60
                val minutes = it.toInt() % 60
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextHours).setText(String.format(Locale.getDefault(), "%02d", hours))
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextMinutes).setText(String.format(Locale.getDefault(), "%02d", minutes))
            }
        }
        training.periodicity?.let { periodicity ->
            Training.Periodicity.values().firstOrNull { it.code == periodicity }?.let {
                setPeriodicity(it)
            }
        }
        training.periodicityEndDate?.let {
            setPeriodicityEndDate(it)
        }
        training.competition?.let {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextCompetition).setText(it)
        }


        // Save was disabled in onViewCreated for edits; it is only enabled once the stored values
        // are in place.
        val buttonSave = requireView().findViewById<TextView>(R.id.buttonSave)
        buttonSave.isEnabled = true
    }

    private fun submit() {
        // For an edit, submit does nothing until the training has loaded successfully, so a
        // half-filled form is never saved over the stored one.
        if (trainingId.isNotEmpty()) {
            if (viewModel.trainingState.value !is ViewState.Success) {
                return
            }
        }

        // Local copies of the fields are taken so the checks below can smart-cast them.
        val date = date
        val type = trainingType
        // Blank or whitespace-only text counts as no value.
        val otherType = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextTypeOther).text?.toString()?.trim().takeUnless { it.isNullOrBlank() }
        var valid = true

        if (date == null) {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStartDate).error =
                getString(R.string.forms_error_empty_text, getString(R.string.work_date))
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStartTime).error =
                getString(R.string.forms_error_empty_text, getString(R.string.work_time))
            valid = false
        } else {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStartDate).error = null
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStartTime).error = null
        }

        if(type == null) {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextType).error =
                getString(R.string.forms_error_empty_text, getString(R.string.training_type))
            valid = false
        } else if (type == Training.TrainingType.AUTRE && otherType == null) {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextTypeOther).error =
                getString(R.string.forms_error_empty_text, getString(R.string.training_type_autre))
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextType).error = null
            valid = false
        } else {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextType).error = null
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextTypeOther).error = null
        }

        // Every failing field already carries its own error text; the dialog only adds a general
        // message and stops the save.
        if (!valid) {
            MaterialDialog.Builder(activity)
                .title(R.string.forms_error_title)
                .content(R.string.forms_error_message)
                .positiveText(android.R.string.ok)
                .show()
            return
        }

        // Already ruled out by valid, but needed so the compiler treats date and type as non-null
        // below.
        if (date == null || type == null) {
            return
        }

        val periodicity = periodicity
        // A comma is turned into a dot so "12,5" parses as 12.5; text that still fails to parse
        // becomes a null price.
        val price = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextPrice).text?.toString()?.trim()?.replace(",", ".")?.toDoubleOrNull()
        val periodicityEndDate = periodicityEndDate
        val worker = workerProfile
        val misc = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextMisc).text?.toString()?.trim().takeUnless { it.isNullOrEmpty() }
        val competition = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextCompetition).text?.toString()?.trim().takeUnless { it.isNullOrEmpty() }
        // Zero, negative or unparsable input becomes null, so it does not count as entered.
        val hours = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextHours).text?.toString()?.trim()?.toIntOrNull().takeIf { it?:0 > 0 }
        val minutes = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextMinutes).text?.toString()?.trim()?.toIntOrNull().takeIf { it?:0 > 0 }
        // Null only when neither part was entered: "2" and empty gives 2 * 60 + 0 = 120, while "0"
        // and "0" gives null.
        val duration = if (hours != null || minutes != null){ (hours?:0) * 60 + (minutes?:0)} else null
        Timber.tag("training").d("price: $price")
        val buttonSave = requireView().findViewById<TextView>(R.id.buttonSave)
        // Save is disabled before the hand-off so the same form does not start a second save.
        buttonSave.isEnabled = false
        // The second argument tells the view model whether this is a new training; for one, a new
        // child key is pushed under the animal's trainings reference.
        viewModel.saveTraining(
            activity.userKey,
            trainingId.isEmpty(),
            animalId,
            animalName,
            trainingId.ifEmpty { activity.database.getAnimalTrainingsRef(animalId).push().key!! },
            activity.database,
            date,
            type,
            periodicity,
            otherType,
            price,
            periodicityEndDate,
            worker,
            misc,
            competition,
            duration
        )
        // Leaves the form right after starting the save, without waiting for its result.
        activity.supportFragmentManager.popBackStack()
    }

    /**
     * Stores the date and shows it in both the date and the time field, so either picker changes
     * the one shared value.
     */
    private fun setDate(date: Date?) {
        this.date = date
        requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStartDate).setText(Helpers.dateFormat.format(date))
        requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStartTime).setText(Helpers.timeFormat.format(date))
    }

    /**
     * Null means no end: the field shows the "never" text and the remove icon is hidden, so only a
     * real end date can be cleared.
     */
    private fun setPeriodicityEndDate(date: Date?) {
        periodicityEndDate = date

        if (date != null) {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextPeriodicityEnd).setText(Helpers.dateFormat.format(date))
            val view = requireView().findViewById<ImageView>(R.id.imageViewRemoveEndPeriodicity)
            view.visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextPeriodicityEnd).setText(getString(R.string.training_periodicity_end_never))
            val view = requireView().findViewById<ImageView>(R.id.imageViewRemoveEndPeriodicity)
            view.visibility = View.GONE
        }
    }

    /**
     * Also hides linearLayoutPeriodicity when NONE is chosen and shows it for any other value.
     */
    private fun setPeriodicity(periodicity: Training.Periodicity) {
        this.periodicity = periodicity

        requireView().findViewById<LinearLayout>(R.id.linearLayoutPeriodicity).visibility =
            if (periodicity == Training.Periodicity.NONE) View.GONE else View.VISIBLE
        requireView().findViewById<TextInputEditText>(R.id.textInputEditTextPeriodicity).setText(getString(periodicity.stringResId))
    }

    /**
     * The free-text field is only shown for AUTRE, but its text is kept when another type is
     * picked.
     */
    private fun setTrainingType(type: Training.TrainingType) {
        trainingType = type

        requireView().findViewById<TextInputEditText>(R.id.textInputEditTextType).setText(activity.getString(type.stringResId))
        requireView().findViewById<TextInputEditText>(R.id.textInputEditTextTypeOther).let {
            getTextInputLayout(it).visibility =
                if (type == Training.TrainingType.AUTRE) View.VISIBLE else View.GONE
        }
    }

    private fun setWorkerProfile(profile: UserProfile) {
        workerProfile = profile

        // Shows first and last name separated by a space.
        requireView().findViewById<TextInputEditText>(R.id.textInputEditTextWorker).setText("%s %s".format(profile.firstName, profile.lastName))
    }

    /**
     * Uses the same keys as newInstance so onCreate can read either bundle. The picked values are
     * kept too, so a recreated form saves what its restored fields show.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Each field written here is read back under the same key in onCreate.
        super.onSaveInstanceState(outState)
        outState.putString(animalIdKey, animalId)
        outState.putString(animalNameKey, animalName)
        outState.putString(trainingIdKey, trainingId)
        outState.putBoolean(isAHorseKey, isAHorse)
        outState.putSerializable(dateKey, date)
        outState.putSerializable(trainingTypeKey, trainingType)
        outState.putSerializable(workerProfileKey, workerProfile)
        outState.putSerializable(periodicityKey, periodicity)
        outState.putSerializable(periodicityEndDateKey, periodicityEndDate)
    }

    //
    // LifeCyle Methods
    //
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Turns off nested scrolling for the form's ScrollView.
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById<ScrollView>(R.id.scrollView), false)
        requireView().findViewById<TextView>(R.id.buttonSave).setText(R.string.action_save)

        // The title combines the training title and the animal name.
        activity.setToolbarTitle(activity.getString(R.string.x_of_x, activity.getString(R.string.work_training_title), animalName))

        requireView().findViewById<TextInputEditText>(R.id.textInputEditTextPeriodicity).setOnClickListener {
            if (dialog?.isShowing != true) {
                // The chosen index maps back into the same array, so the list order and the
                // callback's which index always match.
                val items = Training.Periodicity.values()
                val itemNames = items.map { activity.getString(it.stringResId) }

                dialog = MaterialDialog.Builder(activity)
                    .title(activity.getString(R.string.action_choose))
                    .items(itemNames)
                    .itemsCallback { _, _, which, _ ->
                        setPeriodicity(items[which])
                    }
                    .show()
            }
        }
        requireView().findViewById<TextInputEditText>(R.id.textInputEditTextPeriodicityEnd).setOnClickListener {
            if (dialog?.isShowing != true) {
                // The end-date picker opens on the current end date, or on today when there is
                // none.
                dialog = DateTimePicker.showDatePicker(context!!, periodicityEndDate ?: Date()) {
                    setPeriodicityEndDate(it)
                }
            }
        }
        requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStartDate).setOnClickListener {
            if (dialog?.isShowing != true) {
                // Both date and time pickers start from the shared date and write back through
                // setDate, so each one changes only its own part as the picker returns it.
                dialog = DateTimePicker.showDatePicker(context!!, date) {
                    setDate(it)
                }
            }
        }
        requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStartTime).setOnClickListener {
            if (dialog?.isShowing != true) {
                dialog = DateTimePicker.showTimePicker(context!!, date) {
                    setDate(it)
                }
            }
        }
        // Clearing the end date means the periodicity runs with no end.
        requireView().findViewById<ImageView>(R.id.imageViewRemoveEndPeriodicity).setOnClickListener {
            setPeriodicityEndDate(null)
        }
        if (isAHorse) {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextType).setOnClickListener {
                if (dialog?.isShowing != true) {
                    // Names are built from the same sorted list the callback indexes, so the order
                    // matches whatever valuesSorted returns.
                    val items = Training.TrainingType.valuesSorted(requireContext())
                    val itemNames = items.map { activity.getString(it.stringResId) }

                    dialog = MaterialDialog.Builder(activity)
                        .title(getString(R.string.action_choose))
                        .items(itemNames)
                        .itemsCallback { _, _, which, _ ->
                            setTrainingType(items[which])
                        }
                        .show()
                }
            }
        } else {
            // Non-horse animals get no type chooser: the type is fixed to AUTRE and only the free
            // text is entered.
            setTrainingType(Training.TrainingType.AUTRE)
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextType).let {
                getTextInputLayout(it).visibility = View.GONE
            }
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextTypeOther).let {
                getTextInputLayout(it).hint = requireContext().getString(R.string.training_type)
            }
        }


        requireView().findViewById<TextInputEditText>(R.id.textInputEditTextWorker).setOnClickListener {
            // Passes this fragment to the member search dialog, shown on the activity's fragment
            // manager.
            UserSearchFragment.newInstance(this, null).show(activity.supportFragmentManager, "EkismMemberDialogFragment")
        }

        // Defaults, or the values picked before recreation, come first so that fillForm, called
        // just below for an edit, overwrites them with the stored values.
        setPeriodicity(periodicity)
        // A restored null date passes straight through to setDate here.
        setDate(date)
        trainingType?.let { setTrainingType(it) }
        periodicityEndDate?.let { setPeriodicityEndDate(it) }

        val buttonSave = requireView().findViewById<TextView>(R.id.buttonSave)
        // Disabled first; a new form enables it just below, and an edit enables it in fillForm.
        buttonSave.isEnabled = false
        requireView().findViewById<TextView>(R.id.buttonSave).setOnClickListener {
            submit()
        }

        if (trainingId.isEmpty()) {
            val buttonSave = requireView().findViewById<TextView>(R.id.buttonSave)
            buttonSave.isEnabled = true

        } else {
            // The view model outlives view recreation, so a training loaded earlier is used again
            // and is not fetched twice.
            when(val state = viewModel.trainingState.value) {
                is ViewState.Success -> {
                    if (state.value != null) {
                        fillForm(state.value)
                    } else {
                        // A successful load with no training leaves the form.
                        activity.supportFragmentManager.popBackStack()
                    }
                }
                else -> {
                    loadTraining()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Worker picked in the member search dialog
        when (requestCode) {
            // Only this request code is handled; results with any other code are ignored.
            2131231 -> if (resultCode == Activity.RESULT_FIRST_USER) {
                // Only RESULT_FIRST_USER with data changes the worker. Any other result keeps the
                // current one.
                data ?: return

                // Throws if the extra is missing or is not a UserInfo.
                val info = data.getSerializableExtra("ekismUserInfo") as UserInfo
                // The picked member becomes the worker, shown as first and last name.
                setWorkerProfile(UserProfile(info.userId, info.firstName, info.lastName))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity = getActivity() as BaseActivity

        (savedInstanceState ?: arguments)!!.also {
            animalId = it.getString(animalIdKey)!!
            animalName = it.getString(animalNameKey)!!
            trainingId = it.getString(trainingIdKey)!!
            isAHorse = it.getBoolean(isAHorseKey)
        }
        savedInstanceState?.also {
            // Restored picks replace the defaults; onViewCreated shows them through the setters.
            date = it.getSerializable(dateKey) as Date?
            trainingType = it.getSerializable(trainingTypeKey) as Training.TrainingType?
            workerProfile = it.getSerializable(workerProfileKey) as UserProfile?
            periodicity = it.getSerializable(periodicityKey) as Training.Periodicity
            periodicityEndDate = it.getSerializable(periodicityEndDateKey) as Date?
        }

        // Scoped to this fragment, so trainingState survives configuration changes while the
        // fragment lives.
        viewModel = ViewModelProvider(this).get(TrainingFormViewModel::class.java)
        // Observed with the fragment as owner, so states arrive only while it is started. Loading
        // and Failure keep the loading overlay up; Failure also offers retrying the fetch or
        // leaving the form.
        viewModel.trainingState.observe(this) { state ->
            if (state is ViewState.Success) {
                if (state.value != null) {
                    requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.GONE
                    fillForm(state.value)
                } else {
                    // A missing training keeps the overlay up while the form is popped.
                    requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.VISIBLE
                    activity.supportFragmentManager.popBackStack()
                }
            } else if (state is ViewState.Loading) {
                requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.VISIBLE
            } else if (state is ViewState.Failure) {
                requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.VISIBLE
                // The first block retries through loadTraining; the second pops back.
                ErrorDialog.showRetryDialog(context!!, {
                    loadTraining()
                }) {
                    activity.supportFragmentManager.popBackStack()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Inflated without attaching; the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.fragment_form_training, container, false)
    }

    private fun loadTraining() {
        // The result comes back through trainingState, which the observer from onCreate handles.
        viewModel.fetchTraining(activity, animalId, trainingId)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closes any open chooser with the view, since its callbacks write into this view's
        // fields.
        dialog?.dismiss()
    }

    companion object {
        /**
         * Shared by newInstance's arguments and onSaveInstanceState, so onCreate can read from
         * either bundle.
         */
        private val animalIdKey = "animalId"
        private val animalNameKey = "animalName"
        private val trainingIdKey = "trainingId"
        private val isAHorseKey = "isAHorse"
        private val dateKey = "date"
        private val trainingTypeKey = "trainingType"
        private val workerProfileKey = "workerProfile"
        private val periodicityKey = "periodicity"
        private val periodicityEndDateKey = "periodicityEndDate"

        /**
         * Pass an empty trainingId to create a new training; any other id opens that training for
         * editing.
         */
        fun newInstance(animalId: String, animalName: String, trainingId: String, isAHorse: Boolean): TrainingFormFragment {
            val fragment = TrainingFormFragment()
            val args = Bundle()
            args.putString(animalIdKey, animalId)
            args.putString(animalNameKey, animalName)
            args.putString(trainingIdKey, trainingId)
            args.putBoolean(isAHorseKey, isAHorse)

            fragment.arguments = args
            return fragment
        }
    }
}
