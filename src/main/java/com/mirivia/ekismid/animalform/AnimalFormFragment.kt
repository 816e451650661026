/*
 * Shows a form for creating or editing one animal profile and sends the entered values to
 * AnimalProfileFormViewModel for saving. An empty animalId means a new animal. A non-empty one
 * means the fragment loads the profile through the view model's modelState and copies it into the
 * views with fillForm. Species, gender and birth date are picked in dialogs and kept in fields
 * rather than read back from the text. Photos come from EasyImage and arrive in onActivityResult.
 * onCreate reads the arguments and registers the observer; onViewCreated then builds the album
 * adapter, which fillForm and submission both depend on.
 */
package com.mirivia.ekismid.animalform

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.ekismid.R
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.adapters.PhotoAlbumAdapter
import com.mirivia.ekismid.helpers.DateTimePicker
import com.mirivia.ekismid.helpers.ErrorDialog
import com.mirivia.ekismid.model.AnimalProfileExtended
import com.mirivia.ekismid.model.AnimalProfileExtended.AnimalProfileFactory.Gender
import com.mirivia.ekismid.model.AnimalProfileExtended.AnimalProfileFactory.Species
import com.mirivia.ekismid.work.entry.photo.PhotoSource
import com.mirivia.ekismid.utilities.Helpers
import com.mirivia.ekismid.utilities.ImageLoader
import com.mirivia.ekismid.util.compressImage
import com.mirivia.ekismid.util.formatNumber
import com.mirivia.ekismid.util.getAnimalPhotoRef
import com.mirivia.ekismid.util.getAnimalsRef
import com.google.android.material.textfield.TextInputEditText
import widget.recycler.divider.ItemDividerDecoration
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import java.io.File
import java.util.Date

/**
 * Its state comes from newInstance arguments or saved state, and it leaves through the back stack
 * after saving or when no profile is found.
 */
class AnimalFormFragment : Fragment() {

  /**
   * The host activity, cast in onCreate; it supplies storage, database, userKey, strings and the
   * fragment manager used here.
   */
  private lateinit var activity: BaseActivity
  /**
   * An empty string selects create mode everywhere: it enables saving at once, skips loading and
   * makes saveAnimal receive a freshly pushed key.
   */
  private lateinit var animalId: String
  /**
   * Carried through the arguments and saved state with the other three strings, which onCreate
   * requires to be non-null.
   */
  private lateinit var animalName: String
  private lateinit var userFirstName: String
  private lateinit var userLastName: String
  /**
   * The picked species, gender and birth date are the values submitted; the text fields only
   * display them. They survive recreation through onSaveInstanceState.
   */
  private var species: Species? = null
  private var gender: Gender? = null
  private var birthDate: Date? = null
  /**
   * The current main photo: a StoragePhoto for an already stored one or a FilePhoto for one just
   * picked. Submission fails validation while it is null.
   */
  private var mainPhoto: PhotoSource? = null
  /**
   * Holds the stored main photo that a newly picked file replaced, and is passed to saveAnimal
   * alongside mainPhoto.
   */
  private var mainPhotoItem: PhotoSource.StoragePhoto? = null
  /**
   * Shared by the birth date, species and gender pickers, so only one of the three can be open at
   * a time; dismissed in onDestroyView.
   */
  private var datePickerDialog: Dialog? = null

  private lateinit var animalProfileViewModel: AnimalProfileFormViewModel

  /**
   * Results arrive asynchronously through the modelState observer registered in onCreate, not as a
   * return value.
   */
  private fun loadAnimal() = animalProfileViewModel.fetch(activity, animalId)

  /**
   * Blank entries are dropped before joining, e.g. ["Hay", " ", "Oats"] becomes "Hay" and "Oats"
   * on two lines; parseLines does the reverse when saving.
   */
  private fun joinLines(list: List<String>): String = list.filter { it.isNotBlank() }.joinToString(System.lineSeparator())

  /**
   * Sets the picked fields as well as the texts, so saving without reopening a picker keeps the
   * loaded values. It enables the save button last, which onViewCreated disabled in edit mode.
   */
  private fun fillForm(animal: AnimalProfileExtended) {
    // name
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextHorseName).setText(animal.name)
    // gender
    gender = animal.gender
    // A missing gender shows as empty text, and the gender field stays null, so saving sends a
    // null code.
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextGender).setText(animal.gender?.let { activity.getString(it.stringResId) } ?: "")
    // species
    species = animal.species
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextSpecies).setText(animal.species?.let { activity.getString(it.stringResId) } ?: "")
    // The free-text species box is shown only for AUTRE, the same rule the species picker applies.
    if (animal.species == Species.AUTRE) {
      requireView().findViewById<TextInputEditText>(R.id.textInputEditTextSpeciesOther).setText(animal.speciesOther ?: "")
      (requireView().findViewById<TextInputEditText>(R.id.textInputEditTextSpeciesOther).parent as View).visibility = View.VISIBLE
    } else {
      (requireView().findViewById<TextInputEditText>(R.id.textInputEditTextSpeciesOther).parent as View).visibility = View.GONE
    }
    // birthdate
    birthDate = animal.birthDate
    // Uses the same Helpers.dateFormat as the date picker callback, so loaded and picked dates
    // look alike.
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextBirthdate)
            .setText(animal.birthDate?.let { Helpers.dateFormat.format(it) } ?: "")
    // size
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextSize).setText(animal.size?.toString() ?: "")
    // weight
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextWeight)
            .setText(animal.weight?.let { formatNumber(it) } ?: "")
    // equipment size
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEquipmentSize)
            .setText(animal.equipmentSize ?: "")
    // colors
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextRobe)
            .setText(animal.colors ?: "")
    // studbook
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStudbook)
            .setText(animal.studbook ?: "")
    // ueln
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextUeln)
            .setText(animal.ueln ?: "")
    // fei id
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextFeiId)
            .setText(animal.feiId ?: "")
    // microchip
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextMicrochip)
            .setText(animal.microchip ?: "")
    // misc
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextMisc)
            .setText(animal.misc ?: "")
    // breed
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextBreed)
            .setText(animal.breed ?: "")

    // other photos
    if (!animal.photoNames.isNullOrEmpty()) {
      // The isNullOrEmpty check above makes the !! hold; blank names are skipped before building
      // storage references.
      val photos = animal.photoNames!!
              .filter { it.isNotBlank() }
              .map { PhotoSource.StoragePhoto(getAnimalPhotoRef(activity.storage, animalId, it)) }
      // This is the adapter created in onViewCreated, so fillForm must not run before that method
      // has set it.
      val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerViewAlbumPhotos).adapter as PhotoAlbumAdapter
      // Replaces the album contents with the stored photos.
      adapter.photoForms = photos
    }
    // main photo
    if (!animal.mainPhoto.isNullOrBlank()) {
      // The stored photo becomes mainPhoto, which satisfies the photo check in validateAndSubmit.
      val mainPhotoRef = getAnimalPhotoRef(activity.storage, animalId, animal.mainPhoto!!)
      mainPhoto = PhotoSource.StoragePhoto(mainPhotoRef)
      // Hides the add-photo hint and shows the rounded image, as onImagesPicked does for a newly
      // picked file.
      requireView().findViewById<ImageView>(R.id.imageViewMainPhotoPlus).visibility = View.GONE
      requireView().findViewById<TextView>(R.id.textViewMainPhotoAdd).visibility = View.GONE
      requireView().findViewById<ImageView>(R.id.imageViewAnimalMainPhoto).background = ContextCompat.getDrawable(activity, R.drawable.background_image_animal)
      ImageLoader.loadRoundedImage(mainPhotoRef, requireView().findViewById<ImageView>(R.id.imageViewAnimalMainPhoto))
    }
    // foods
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextFood)
            .setText(animal.food?.let { joinLines(it) } ?: "")
    // father origins
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextOriginFather)
            .setText(animal.fatherOrigins?.let { joinLines(it) } ?: "")
    // mother origins
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextOriginMother)
            .setText(animal.motherOrigins?.let { joinLines(it) } ?: "")
    // checklist
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextChecklist)
            .setText(animal.checklist?.let { joinLines(it) } ?: "")
    // studbook link
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStudbookUrl)
            .setText(animal.studbookURL ?: "")
    // youtube link
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextYoutubeUrl)
            .setText(animal.youtubeURL ?: "")
    // enable save button
    requireView().findViewById<TextView>(R.id.buttonSave).isEnabled = true
  }

  /**
   * In edit mode it returns silently until the profile has loaded successfully, so a half-filled
   * form is never saved over an existing animal.
   */
  private fun validateAndSubmit() {
    if (animalId.isNotEmpty() && animalProfileViewModel.modelState.value !is ViewState.Success) {
      return
    }
    // A blank name becomes null, which both marks the field in error and keeps the submit branch
    // below from running.
    val name = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextHorseName).text?.toString()?.takeIf { it.isNotBlank() }
    val profilePicture = mainPhoto
    // Converted to whole seconds, e.g. 1600000000123 ms becomes 1600000000.
    val birthDate = this.birthDate?.let { it.time / 1000 }
    val species = this.species
    // Every check runs even after one fails, so all invalid fields get their error marks in one
    // pass.
    var isValid = true
    if (name.isNullOrBlank()) {
      requireView().findViewById<TextInputEditText>(R.id.textInputEditTextHorseName)
              .error = getString(R.string.forms_error_empty_text, getString(R.string.animal_name))
      isValid = false
    } else {
      requireView().findViewById<TextInputEditText>(R.id.textInputEditTextHorseName).error = null
    }
    if (birthDate == null) {
      requireView().findViewById<TextInputEditText>(R.id.textInputEditTextBirthdate)
              .error = getString(R.string.forms_error_empty_text, getString(R.string.animal_birthdate))
      isValid = false
    } else {
      requireView().findViewById<TextInputEditText>(R.id.textInputEditTextBirthdate).error = null
    }
    // A missing photo has no field to mark; it is reported by the dialog chosen below.
    if (profilePicture == null) {
      isValid = false
    }
    if (species == null) {
      requireView().findViewById<TextInputEditText>(R.id.textInputEditTextSpecies)
              .error = getString(R.string.forms_error_empty_text, getString(R.string.animal_species))
      isValid = false
    } else {
      requireView().findViewById<TextInputEditText>(R.id.textInputEditTextSpecies).error = null
    }
    // The URL is optional: only non-blank, trimmed text is checked with URLUtil.isValidUrl, and a
    // failure reuses the empty-text message.
    val studbookURL = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStudbookUrl).text?.toString()?.trim()?.takeIf { it.isNotBlank() }
    if (studbookURL != null && !URLUtil.isValidUrl(studbookURL)) {
      requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStudbookUrl)
              .error = getString(R.string.forms_error_empty_text, getString(R.string.animal_studbook_url))
      isValid = false
    } else {
      requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStudbookUrl).error = null
    }
    val youtubeURL = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextYoutubeUrl).text?.toString()?.trim()?.takeIf { it.isNotBlank() }
    if (youtubeURL != null && !URLUtil.isValidUrl(youtubeURL)) {
      requireView().findViewById<TextInputEditText>(R.id.textInputEditTextYoutubeUrl)
              .error = getString(R.string.forms_error_empty_text, getString(R.string.animal_youtube_url))
      isValid = false
    } else {
      requireView().findViewById<TextInputEditText>(R.id.textInputEditTextYoutubeUrl).error = null
    }
    // When the photo is missing, that dialog wins even if other fields are also invalid.
    if (!isValid) {
      if (profilePicture == null) {
        MaterialDialog.Builder(activity)
                .title(R.string.forms_error_title)
                .content(R.string.animal_profile_picture)
                .positiveText(android.R.string.ok)
                .show()
      } else {
        MaterialDialog.Builder(activity)
                .title(R.string.forms_error_title)
                .content(R.string.forms_error_message)
                .positiveText(android.R.string.ok)
                .show()
      }
    } else if (name != null && birthDate != null && profilePicture != null && species != null) {
      // actual data to submit
      val mainPhotoItem = mainPhotoItem
      val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewAlbumPhotos)
      val adapter = recyclerView.adapter as PhotoAlbumAdapter
      val photos = adapter.photoForms
      val speciesOther = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextSpeciesOther).text?.toString()
      val gender = this.gender?.code
      val studbook =
              requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStudbook).text?.toString()?.trim()?.takeIf { it.isNotBlank() }
      // Text that is not a whole number and an explicit 0 both become null, e.g. "abc" and "0"
      // give null and "165" gives 165.
      val size =
              requireView().findViewById<TextInputEditText>(R.id.textInputEditTextSize).text?.toString()?.trim()?.takeIf { it.isNotBlank() }?.toIntOrNull()
                      ?.takeIf { it != 0 }
      // A comma is read as a decimal point, e.g. "12,5" gives 12.5; "0" gives null.
      val weight =
              requireView().findViewById<TextInputEditText>(R.id.textInputEditTextWeight).text?.toString()?.trim()?.takeIf { it.isNotBlank() }?.replace(",", ".")?.toDoubleOrNull()
                      ?.takeIf { it != 0.0 }
      // Each list is null when its text has no non-blank lines.
      val fatherOrigins = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextOriginFather).text?.toString()?.parseLines()
      val motherOrigins = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextOriginMother).text?.toString()?.parseLines()
      val foods = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextFood).text?.toString()?.parseLines()
      val checklist = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextChecklist).text?.toString()?.parseLines()
      val equipment =
              requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEquipmentSize).text?.toString()?.trim()?.takeIf { it.isNotBlank() }
      val colors = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextRobe).text?.toString()?.trim()?.takeIf { it.isNotBlank() }
      val ueln = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextUeln).text?.toString()?.trim()?.takeIf { it.isNotBlank() }
      val microchip = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextMicrochip).text?.toString()?.trim()?.takeIf { it.isNotBlank() }
      val feiId = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextFeiId).text?.toString()?.trim()?.takeIf { it.isNotBlank() }
      val misc = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextMisc).text?.toString()?.trim()?.takeIf { it.isNotBlank() }
      val race = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextBreed).text?.toString()?.trim()?.takeIf { it.isNotBlank() }
      // disable save button
      requireView().findViewById<TextView>(R.id.buttonSave).isEnabled = false
      // The fourth argument tells saveAnimal whether this is a new animal; a new one gets a key
      // from push() on the animals reference.
      animalProfileViewModel.saveAnimal(
              activity.userKey, userFirstName, userLastName,
              animalId.isEmpty(), if (animalId.isEmpty()) activity.database.getAnimalsRef().push().key!! else animalId,
              activity.database, activity.storage,
              name, profilePicture, mainPhotoItem, photos, birthDate, species, speciesOther, gender, studbook,
              size, weight,
              fatherOrigins, motherOrigins, foods, checklist, equipment, colors, ueln, microchip, feiId, misc,
              studbookURL, youtubeURL, race)
      // Leaves the form right after handing off the save; the result of saveAnimal is not waited
      // for here.
      activity.onBackPressed()
    }

  }

  // Splits the text into trimmed, non-blank lines; null when there are none
  private fun String.parseLines(): List<String>? {
    // Split on newline only; trim removes any leftover carriage returns, e.g. " a \n\n b " gives
    // ["a", "b"].
    val lines = trim().split(Regex("\n")).map { it.trim() }.filter { it.isNotBlank() }
    if (lines.isEmpty()) return null
    else return lines
  }

  /**
   * Writes the same keys onCreate reads back; photos and typed text are not stored here.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putString(animalIdKey, animalId)
    outState.putString(animalNameKey, animalName)
    outState.putString(userFirstNameKey, userFirstName)
    outState.putString(userLastNameKey, userLastName)
    // The picked values too, which the restored fields show
    outState.putSerializable(speciesKey, species)
    outState.putSerializable(genderKey, gender)
    outState.putSerializable(birthDateKey, birthDate)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Nested scrolling is turned off for the album list.
    val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewAlbumPhotos)
    ViewCompat.setNestedScrollingEnabled(recyclerView, false)
    activity.setToolbarTitle(activity.getString(R.string.action_edit))
    requireView().findViewById<TextView>(R.id.buttonSave).text = activity.getString(R.string.action_save)
    requireView().findViewById<ImageView>(R.id.imageViewAnimalMainPhoto).setOnClickListener {
      // Request type 1 sends the result to the main-photo branch of onImagesPicked, where any type
      // other than 0 replaces the main photo.
      EasyImage.openChooserWithGallery(this, getString(R.string.pick_photo), 1)
    }
    // The adapter is created on every new view, so the album contents come from fillForm or new
    // picks, not from saved state.
    val adapter = PhotoAlbumAdapter(activity, this)
    recyclerView.adapter = adapter
    recyclerView.addItemDecoration(ItemDividerDecoration(adapter))
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextBirthdate).setOnClickListener {
      // Opens a picker only when no dialog from the shared field is showing.
      if (datePickerDialog == null || datePickerDialog?.isShowing == false) {
        // The picker starts at the current birth date, or today when none is set.
        datePickerDialog = DateTimePicker.showDatePicker(context!!, birthDate ?: Date()) { date ->
          birthDate = date
          requireView().findViewById<TextInputEditText>(R.id.textInputEditTextBirthdate).setText(Helpers.dateFormat.format(date))
        }
      }
    }
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextSpecies)
            .setOnClickListener {
              if (datePickerDialog == null || datePickerDialog?.isShowing == false) {
                // The labels are built in the same order as speciesList, so the clicked index maps
                // straight back to a Species.
                val speciesList = Species.valuesSorted(requireContext())
                val speciesFlat = speciesList.map { activity.getString(it.stringResId) }
                datePickerDialog = MaterialDialog.Builder(activity)
                        .title(activity.getString(R.string.action_choose))
                        .items(speciesFlat)
                        .itemsCallback { _, _, which, _ ->
                          species = speciesList[which]
                          requireView().findViewById<TextInputEditText>(R.id.textInputEditTextSpecies).setText(speciesFlat[which])
                          if (species == Species.AUTRE) {
                            (requireView().findViewById<TextInputEditText>(R.id.textInputEditTextSpeciesOther).parent as View).visibility = View.VISIBLE
                          } else {
                            (requireView().findViewById<TextInputEditText>(R.id.textInputEditTextSpeciesOther).parent as View).visibility = View.GONE
                          }
                        }
                        .show()
              }
            }
    // Works like the species picker, using the same shared dialog guard, but with no follow-up
    // field.
    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextGender)
            .setOnClickListener {
              if (datePickerDialog == null || datePickerDialog?.isShowing == false) {
                val genderList = Gender.valuesSorted(requireContext())
                val gendersFlat = genderList.map { activity.getString(it.stringResId) }
                datePickerDialog = MaterialDialog.Builder(activity)
                        .title(R.string.action_choose)
                        .items(gendersFlat)
                        .itemsCallback { _, _, which, _ ->
                          gender = genderList[which]
                          requireView().findViewById<TextInputEditText>(R.id.textInputEditTextGender).setText(gendersFlat[which])
                        }
                        .show()
              }
            }
    // save button
    requireView().findViewById<TextView>(R.id.buttonSave).isEnabled = false
    requireView().findViewById<TextView>(R.id.buttonSave).setOnClickListener {
      validateAndSubmit()
    }
    if (animalId.isEmpty()) {
      requireView().findViewById<TextView>(R.id.buttonSave).isEnabled = true
    } else {
      // The view model can outlive the view; if it already holds a loaded profile, the form is
      // filled without fetching again.
      val animalOld = animalProfileViewModel.modelState.value
      if (animalOld is ViewState.Success) {
        // A Success with no profile leaves the form instead of showing an empty edit.
        animalOld.value?.let { fillForm(it) }
                ?: activity.supportFragmentManager.popBackStack()
      } else {
        loadAnimal()
      }
    }
  }

  /**
   * The result is forwarded to EasyImage, which calls back with the picked files and the request
   * type.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    EasyImage.handleActivityResult(requestCode, resultCode, data, activity, object : DefaultCallback() {
      override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
        // picker errors are ignored
      }

      override fun onImagesPicked(imagesFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
        // type 0 adds album photos, any other type replaces the main photo
        if (type == 0) {
          // The result can arrive when the view no longer exists; it is dropped then.
          val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerViewAlbumPhotos) ?: return
          val adapter = recyclerView.adapter as? PhotoAlbumAdapter ?: return
          // Files that fail compression are left out; the rest are added to the album as local
          // files.
          val photos = imagesFiles.map { it.compressImage(activity) }.filterNotNull().map { PhotoSource.FilePhoto(it) }
          adapter.addPhotoForms(photos)
        } else {
          // Any number of files other than exactly one is ignored for the main photo.
          if (imagesFiles.size == 1) {
            if (view?.findViewById<ImageView>(R.id.imageViewAnimalMainPhoto) == null) {
              return
            }
            val file = imagesFiles[0].compressImage(activity) ?: return
            (mainPhoto as? PhotoSource.StoragePhoto)?.let { mainPhotoItem = it }
            mainPhoto = PhotoSource.FilePhoto(file)
            requireView().findViewById<ImageView>(R.id.imageViewMainPhotoPlus).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imageViewAnimalMainPhoto).background = ContextCompat.getDrawable(activity, R.drawable.background_image_animal)
            requireView().findViewById<TextView>(R.id.textViewMainPhotoAdd).visibility = View.GONE
            ImageLoader.loadRoundedImage(file, requireView().findViewById<ImageView>(R.id.imageViewAnimalMainPhoto))
          }
        }
      }
    })
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    activity = getActivity() as BaseActivity
    // Saved state takes priority over arguments, and the !! calls require both to carry the four
    // strings newInstance puts.
    val bundle = savedInstanceState ?: arguments
    animalId = bundle!!.getString(animalIdKey)!!
    animalName = bundle.getString(animalNameKey)!!
    userFirstName = bundle.getString(userFirstNameKey)!!
    userLastName = bundle.getString(userLastNameKey)!!
    // Picked values come only from saved state, since newInstance does not pass them.
    savedInstanceState?.also {
      species = it.getSerializable(speciesKey) as Species?
      gender = it.getSerializable(genderKey) as Gender?
      birthDate = it.getSerializable(birthDateKey) as Date?
    }
    // setup viewModel
    animalProfileViewModel = ViewModelProvider(this)[AnimalProfileFormViewModel::class.java]
    // With the fragment as lifecycle owner, LiveData delivers updates only while the fragment is
    // started, after onViewCreated has built the view that requireView returns.
    animalProfileViewModel.modelState.observe(this, Observer {
      if (it is ViewState.Success) {
        it.value?.let {
          requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.GONE
          fillForm(it)
        } ?: run {
          requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.VISIBLE
          activity.supportFragmentManager.popBackStack()
        }
      } else if (it is ViewState.Loading) {
        requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.VISIBLE
      } else if (it is ViewState.Failure) {
        requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.VISIBLE
        // Retry calls loadAnimal again; the other choice leaves the form.
        ErrorDialog.showRetryDialog(context!!, { loadAnimal() }, { activity.supportFragmentManager.popBackStack() })
      }
    })
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    super.onCreateView(inflater, container, savedInstanceState)
    // The view is inflated without attaching it, as a Fragment must do.
    return inflater.inflate(R.layout.fragment_form_animal, container, false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Closes any open picker so its callback cannot call requireView on a destroyed view.
    datePickerDialog?.dismiss()
  }

  /**
   * These keys tie together the arguments, onSaveInstanceState and onCreate; changing one breaks
   * restoring.
   */
  companion object {

    private const val animalIdKey = "animalId"
    private const val animalNameKey = "animalName"
    private const val userFirstNameKey = "userFirstName"
    private const val userLastNameKey = "userLastName"
    private const val speciesKey = "species"
    private const val genderKey = "gender"
    private const val birthDateKey = "birthDate"

    /**
     * Passing an empty animalId opens the form in create mode.
     */
    fun newInstance(animalId: String, animalName: String, userFirstName: String, userLastName: String): AnimalFormFragment =
            AnimalFormFragment().apply {
              arguments = Bundle().apply {
                putString(animalIdKey, animalId)
                putString(animalNameKey, animalName)
                putString(userFirstNameKey, userFirstName)
                putString(userLastNameKey, userLastName)
              }
            }

  }

}
