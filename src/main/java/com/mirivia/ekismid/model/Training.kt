/*
 * Models a stored training session for an animal and turns it into display rows. `from` reads one
 * database snapshot into a `Training`, and `fromHashMap` applies it to every child of a parent
 * node. `buildFields` then builds an ordered list of label/value options, falling back to a "not
 * available" text where data is missing. The two nested enums map stored codes to string
 * resources, for both the training type and how often it repeats.
 */
package com.mirivia.ekismid.model

import android.content.Context
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.work.entry.option.FieldState
import com.mirivia.ekismid.work.entry.option.PlainOption
import com.mirivia.ekismid.work.entry.option.UserKeyOption
import com.mirivia.ekismid.work.entry.option.ValueOption
import com.mirivia.ekismid.util.optDataSnapshot
import com.mirivia.ekismid.util.optDate
import com.mirivia.ekismid.util.optDouble
import com.mirivia.ekismid.util.optInt
import com.mirivia.ekismid.util.optLong
import com.mirivia.ekismid.util.optString
import com.mirivia.ekismid.util.removeDiacriticalMarks
import com.mirivia.ekismid.utilities.Helpers
import com.google.firebase.database.DataSnapshot
import java.util.Date

/**
 * Shared work data goes to `Work`; only the four training-specific values are kept here, and each
 * may be null.
 */
class Training(
  id: String,
  date: Date,
  misc: String?,
  type: String?,
  price: Double?,
  typeOther: String?,
  workerProfile: UserProfile?,
  animalProfile: AnimalProfile?,
  val periodicity: String?,
  val periodicityEndDate: Date?,
  val competition: String?,
  val duration: Int?
) : Work(id, date, misc, type, price, typeOther, workerProfile, animalProfile) {
  /**
   * The list mixes `ValueOption`, `UserKeyOption`, `PlainOption`, a bare `String` and
   * `FieldState.TrainingLink`, so readers must check each item's type. The boolean on each option
   * is true only when real data was shown, not the `na` fallback.
   */
  override fun buildFields(activity: BaseActivity, animalId: String): List<Any> {
    val fields = mutableListOf<Any>()
    val na = activity.getString(R.string.na)

    fields.add(activity.getString(
      R.string.work_date)
      .let {
        ValueOption(
          it,
          activity.getString(
            R.string.x_to_x,
            Helpers.fullDateFormat.format(date),
            Helpers.timeFormat.format(date)
          ),
          true
        )
      }
    )

    fields.add(activity.getString(R.string.training_duration).let {
      // A null, zero or negative duration shows `na`. For example, 90 is shown as one hour and
      // thirty minutes.
      duration?.takeIf { duration -> duration > 0 }?.run {
        ValueOption(
          it,
          stringifyDurationToHoursAndMinutes(activity, this),
          true
        )
      } ?: ValueOption(
        it,
        na,
        false
      )
    })

    // A known periodicity other than NONE adds two rows, its label and then the end date or
    // "never". A null, unknown or NONE code adds one row instead, with "never" under the
    // periodicity title.
    fields.addAll(activity.getString(R.string.training_periodicity).let { periodicityTitle ->
      Periodicity.values().firstOrNull { it.code == this@Training.periodicity }
        ?.takeIf { it != Periodicity.NONE }
        ?.run {
          listOf(ValueOption(
            periodicityTitle,
            activity.getString(this.stringResId),
            true
          )).plus(periodicityEndDate
            ?.let {
              ValueOption(
                activity.getString(R.string.training_periodicity_end),
                Helpers.fullDateFormat.format(it),
                true
              )
            } ?:
            ValueOption(
              activity.getString(R.string.training_periodicity_end),
              activity.getString(R.string.training_periodicity_end_never),
              true
            )
          )
        } ?: listOf(
          ValueOption(
            periodicityTitle,
            activity.getString(R.string.training_periodicity_end_never),
            true
          )
        )
    })

    // This bare string goes between the date rows and the detail rows.
    fields.add(activity.getString(R.string.work_details))

    fields.add(activity.getString(R.string.training_type).let {
      // `getRealTypeName` returns null for a missing or unknown type, or for a blank custom type,
      // and each of these shows `na`.
      getRealTypeName(activity)
        ?.run {
          ValueOption(
            it,
            this,
            true
          )
        } ?:
        ValueOption(
          it,
          na,
          false
        )
    })
    fields.add(activity.getString(R.string.training_competition).let {
      // A blank competition is treated like a missing one.
      competition
        ?.takeIf { competition -> competition.isNotBlank() }
        ?.run {
          ValueOption(
            it,
            this,
            true
          )
        } ?: ValueOption(
          it,
          na,
          false
        )
    })
    fields.add(workerProfile?.run {
      // The profile's first and last names are joined with a space. The missing-worker fallback
      // passes an empty key.
      UserKeyOption(
        activity.getString(R.string.work_worker),
        "${firstName} ${lastName}",
        true,
        id
      )
    } ?: activity.getString(R.string.work_worker).let {
          UserKeyOption(
            it,
            na,
            false,
            ""
          )
        }
    )

    // `fields.add` returns true, so the elvis branch runs only when `price` is null.
    price?.run {
      fields.add(
        ValueOption(
          activity.getString(R.string.work_price),
          stringifyCurrencyEuro(this),
          true
        )
      )
    } ?: fields.add(
      ValueOption(
        activity.getString(R.string.work_price),
        na,
        false
      ))

    // Notes use `PlainOption`, not `ValueOption`, and a blank note falls back to `na`.
    fields.add(activity.getString(R.string.misc)
      .let { title ->
        misc
          ?.takeIf { it.isNotBlank() }
          ?.run {
            PlainOption(
              title,
              this,
              true
            )
          } ?: PlainOption(
            title,
            na,
            false
          )
      })
    // The edit link is added last, and only when the activity grants TRAINING_WRITE access for
    // this animal.
    if (activity.matchesFilter(animalId, UserAnimalsAccess.Companion.AccessLevel.TRAINING_WRITE)) {
      fields.add(FieldState.TrainingLink(animalId, id))
    }
    return fields
  }

  override fun getRealTypeName(context: Context): String? {
    return type?.run {
      TrainingType.values().firstOrNull { it.code == this }?.run {
        when (this) {
          // For AUTRE, the free-text `typeOther` replaces the resource label, and a blank value
          // gives null.
          TrainingType.AUTRE->this@Training.typeOther?.takeIf { it.isNotBlank() }
          else -> context.getString(stringResId)
        }
      }
    }
  }

  override fun toString(): String {
    return "Training(id='$id', date=$date, misc=$misc, type=$type, price=$price, typeOther=$typeOther, workerProfile=$workerProfile, animalProfile=$animalProfile, periodicity=$periodicity, periodicityEndDate=$periodicityEndDate, competition=$competition, duration=$duration)"
  }

  companion object {
    /**
     * A missing parent node gives an empty list. Children that `from` rejects are dropped, and the
     * parsed list is logged under the "trainings" tag.
     */
    fun fromHashMap(dataSnapshot: DataSnapshot): List<Training> {
      if (!dataSnapshot.exists()) return listOf()
      return dataSnapshot
        .children
        .mapNotNull { from(it) }
        .also {
          timber.log.Timber.tag("trainings").d(it.toString())
        }
    }

    fun from(dataSnapshot: DataSnapshot): Training? {
      // A missing node gives null, and so does a missing `startTimestamp`, through the `return
      // null` in the argument list.
      if (!dataSnapshot.exists()) return null

      return Training(
        dataSnapshot.key!!,
        dataSnapshot.optDate("startTimestamp") ?: return null,
        dataSnapshot.optString("misc"),
        dataSnapshot.optString("type"),
        dataSnapshot.optDouble("price") ?: dataSnapshot.optLong("price")?.toDouble(),
        dataSnapshot.optString("typeOther"),
        dataSnapshot.optDataSnapshot("worker")?.children?.first()?.let { UserProfile.from(it) },
        dataSnapshot.optDataSnapshot("animal")?.children?.first()?.let { AnimalProfile.from(it) },
        dataSnapshot.optString("periodicity"),
        dataSnapshot.optDate("periodicityEndTimestamp"),
        dataSnapshot.optString("competition"),
        dataSnapshot.optInt("duration")
      )
    }

    /**
     * `duration` is taken as minutes. For example, 45 gives minutes only, 120 gives hours only,
     * 135 gives "2" hours and "15" minutes, and 0 gives "0" minutes.
     */
    fun stringifyDurationToHoursAndMinutes(context: Context, duration: Int): String {
      val hours = duration / 60
      val minutes = duration % 60
      return when {
        hours == 0 -> "$minutes${context.getString(R.string.training_duration_minutes_abbreviation)}"
        minutes == 0 -> "$hours${context.getString(R.string.training_duration_hours_abbreviation)}"
        else -> "$hours${context.getString(R.string.training_duration_hours_abbreviation)} $minutes${context.getString(R.string.training_duration_minutes_abbreviation)}"
      }
    }
  }

    /**
     * `code` is compared with the stored `type` string, and `stringResId` gives the label shown.
     */
    enum class TrainingType(val code: String, val stringResId: Int) {
      LONGE("longe", R.string.training_type_longe),
      PLAT("plat", R.string.training_type_plat),
      MARCHEUR("marcheur", R.string.training_type_marcheur),
      DRESSAGE("dressage", R.string.training_type_dressage),
      SAUT("saut", R.string.training_type_saut),
      CROSS("cross", R.string.training_type_cross),
      ATTELAGE("attelage", R.string.training_type_attelage),
      VOLTIGE("voltige", R.string.training_type_voltige),
      AUTRE("autre", R.string.training_type_autre);

      companion object {
        // Sorted by localized label, with AUTRE always kept last
        fun valuesSorted(context: Context): Array<TrainingType> {
          // AUTRE is removed before sorting so that its label does not decide its position.
          val setWithoutOther = values().toMutableSet()
          setWithoutOther.remove(AUTRE)
          // Diacritics are stripped before comparing, so accented labels sort next to their base
          // letters. The sorted list goes into a set that keeps insertion order, so AUTRE can be
          // appended after it.
          return setWithoutOther
            .sortedBy { context.getString(it.stringResId).removeDiacriticalMarks() }
            .toMutableSet()
            .apply {
              add(AUTRE)
            }.toTypedArray()
        }
      }
    }
    /**
     * `code` matches the stored `periodicity` string, and `buildFields` treats NONE the same as
     * having no periodicity.
     */
    enum class Periodicity(val code: String, val stringResId: Int) {
      NONE("none", R.string.training_periodicity_none),
      DAY("day", R.string.training_periodicity_day),
      WEEK("week", R.string.training_periodicity_week),
      MONTH("month", R.string.training_periodicity_month)
    }
}
