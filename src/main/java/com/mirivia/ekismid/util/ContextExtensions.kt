package com.mirivia.ekismid.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.TypedValue
import com.mirivia.ekismid.R
import com.mirivia.ekismid.utilities.CareReminderScheduler

/**
 * Converts the given value from scaled pixels (sp) to pixels.
 *
 * @param value The value in sp to be converted.
 * @return The converted value in pixels, truncated to an integer.
 */
fun Context.convertSpToPx(value: Float): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_SP,
    value,
    resources.displayMetrics,
).toInt()


/**
 * Creates the notification channel for care notifications.
 */
fun Context.createCareNotificationsChannel() {
    // Notification channels exist only from API 26 (O). On older versions this does nothing, and
    // each notification carries its own settings.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationChannel = NotificationChannel(
            CareReminderScheduler.getChannelId(),
            getString(R.string.care_recall_notification_title),
            NotificationManager.IMPORTANCE_HIGH
        )

        notificationChannel.description = ""
        notificationChannel.enableLights(true)
        notificationChannel.enableVibration(true)
        notificationChannel.setShowBadge(true)
        notificationChannel.lightColor = getColor(R.color.colorRose)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

        // If a channel with this ID already exists, only its name and description are updated.
        // Importance, lights and vibration keep their first values.
        notificationManager.createNotificationChannel(notificationChannel)
    }
}
