/*
 * Rebuilds the local care reminder alarms for one user. scheduleCareReminders first cancels
 * broadcasts with request codes 1000 to 1049. It then collects future trigger dates for each of
 * the user's cares: the recall date moved to hour 8, and the date given by the care's local
 * notification delay. For each date it builds a notification, packs it into a ReminderBroadcast
 * intent and sets an alarm. Request codes start at 1000 and rise by one per alarm, and the same
 * code is reused for the alarm and for the notification's tap intent.
 */
package com.mirivia.ekismid.utilities

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.model.Care
import com.mirivia.ekismid.util.createCareNotificationsChannel
import com.mirivia.ekismid.util.toCalendar
import com.mirivia.ekismid.util.toStartDay
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object CareReminderScheduler {
    /**
     * Labels which date a reminder came from; its value becomes part of the notification name,
     * e.g. care_recall_date_<care id>.
     */
    private enum class CareDateType(val value: String) {
        RECALL_DATE("recall_date"),
        NOTIFICATION_DELAY("notification_delay")
    }

    private const val CHANNEL_ID = "com.mirivia.ekismid.CARE"
    private const val EXTRA_CARE_ID = "notifCareId"

    /**
     * Exposes the extra key under which the notification's tap intent carries the care id, so the
     * opened activity can read it.
     */
    fun getCareIdExtraKey(): String {
        return EXTRA_CARE_ID
    }

    fun getChannelId(): String {
        return CHANNEL_ID
    }

    fun scheduleCareReminders(
        context: Context,
        userId: String,
        cares: List<Care>
    ) {
        createCareNotificationsChannel(context)

        val now = Calendar.getInstance().time
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // PendingIntent matching ignores extras, so a bare ReminderBroadcast intent with the same
        // request code matches an alarm set by an earlier call and cancels it.
        for (notificationId in 1000 until 1050) {
            alarmManager.cancel(
                PendingIntent.getBroadcast(
                    context,
                    notificationId,
                    Intent(context, ReminderBroadcast::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }

        val scheduledNotificationIds = mutableListOf<Int>()
        // Next request code; it only advances after an alarm is set, so the codes in use stay
        // contiguous from 1000.
        var notificationId = 1000

        // On récupère les soins de l'utilisateur et il faut gérer les dates qui vont être rajoutées au planning de 8h du matin
        val userCares = cares.filter { it.workerProfile?.id == userId }
        // Each entry pairs a care with one trigger date, so one care can produce two alarms, one
        // per CareDateType.
        val careDatesToSchedule = mutableListOf<Triple<Care, Date, CareDateType>>()

        for (care in userCares) {
            val recallDate = care.recallDate ?: continue
            // Cares without a recall date, or whose recall date is already past, get no recall
            // reminder.
            if (recallDate <= now) continue

            // The alarm does not use the stored time; after toStartDay the date is moved to hour 8
            // of its day.
            val recallCalendar = recallDate.toCalendar().apply {
                toStartDay()
                set(Calendar.HOUR_OF_DAY, 8)
            }
            val recallAt8am = recallCalendar.time

            // Needed besides the check above: with now at 10:00 and a recall today at 17:00, the
            // recall is still ahead but 8:00 today has passed, so it is skipped.
            if (recallAt8am <= now) continue

            careDatesToSchedule.add(
                Triple(
                    care,
                    recallAt8am,
                    CareDateType.RECALL_DATE
                )
            )
        }

        for (care in userCares) {
            val localDelay = care.localNotificationDelay ?: continue
            // The trigger date is the care's delay applied to care.date; results at or before now
            // are dropped.
            val delayDate = localDelay.delay(care.date)

            if (delayDate <= now) continue

            careDatesToSchedule.add(
                Triple(
                    care,
                    delayDate,
                    CareDateType.NOTIFICATION_DELAY
                )
            )
        }

        // Used only to log the scheduled date in the device's full date format.
        val sdf = SimpleDateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault())

        for ((care, dateToSchedule, careDateType) in careDatesToSchedule) {
            // Entries without a resolvable type name or an animal name are skipped before a
            // request code is used.
            val workType = care.getRealTypeName(context) ?: continue
            val animalName = care.animalProfile?.name ?: continue

            val notificationName = "care_${careDateType.value}_${care.id}"

            // Each alarm gets its own request code, because PendingIntents with the same code and
            // an equal intent would update one another and only the last reminder would remain.
            scheduleAlarm(
                context.applicationContext,
                dateToSchedule,
                buildReminderIntent(
                    context = context,
                    notificationId = notificationId,
                    notificationName = notificationName,
                    careId = care.id,
                    workType = workType,
                    animalName = animalName
                ),
                notificationId
            )

            timber.log.Timber.tag("NotificationCare").d(
                "notificationId: $notificationId, notificationName: $notificationName, workType: $workType, " +
                        "animalName: $animalName, scheduledDate: ${sdf.format(dateToSchedule)}"

            )

            scheduledNotificationIds.add(notificationId)
            notificationId += 1
        }
    }

    private fun scheduleAlarm(
        context: Context,
        date: Date,
        intent: Intent,
        notificationId: Int
    ) {
        // Request code notificationId keeps this PendingIntent apart from the other reminders;
        // FLAG_UPDATE_CURRENT swaps in the new extras if one with this code already exists.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Fires on wall-clock time, wakes the device and may run during Doze, though the system
        // may defer the exact moment.
        AlarmManagerCompat.setAndAllowWhileIdle(
            alarmManager,
            AlarmManager.RTC_WAKEUP,
            date.time,
            pendingIntent
        )
    }

    /**
     * The notification is fully built here, at scheduling time, and travels as a Parcelable extra,
     * so its message is fixed now from the type name and the animal name.
     */
    private fun buildReminderIntent(
        context: Context,
        notificationId: Int,
        notificationName: String,
        careId: String,
        workType: String,
        animalName: String
    ): Intent {
        val message = context.getString(R.string.care_recall_notification_message, workType, animalName)

        return Intent(context, ReminderBroadcast::class.java).apply {
            // Id and name travel alongside the notification for the receiver.
            putExtra(ReminderBroadcast.notificationIdKey, notificationId)
            putExtra(ReminderBroadcast.notificationNameKey, notificationName)
            putExtra(
                ReminderBroadcast.notificationKey,
                NotificationCompat.Builder(context, CHANNEL_ID).apply {
                    setSmallIcon(R.drawable.notif_care_icon)
                    color = ContextCompat.getColor(context, R.color.colorRose)
                    setDefaults(Notification.DEFAULT_ALL)
                    priority = NotificationCompat.PRIORITY_MAX
                    setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    setAutoCancel(true)
                    setContentTitle(context.getString(R.string.care_recall_notification_title))
                    setStyle(
                        NotificationCompat.BigTextStyle().bigText(
                            message
                        )
                    )
                    // Tapping opens UserActivity with the care id. The per-reminder request code
                    // stops one reminder's PendingIntent from overwriting another's care id extra,
                    // since extras are ignored when PendingIntents are matched.
                    setContentIntent(
                        PendingIntent.getActivity(
                            context,
                            notificationId,
                            Intent(context, UserActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                                putExtra(EXTRA_CARE_ID, careId)
                            },
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                }.build()
            )
        }
    }
}
