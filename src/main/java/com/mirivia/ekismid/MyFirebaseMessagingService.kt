/*
 * Handles push messaging: it records each new device token under the signed-in user's profile and
 * turns incoming notification messages into local notifications. A token is written only when a
 * user is signed in and a one-time read through ShareValueListener finds their profile node.
 * Incoming notifications carry localization keys that are looked up as this app's string
 * resources, and one is shown when the title or body resolves. Every notification uses one fixed
 * id and channel, so a new one replaces the last.
 */
package com.mirivia.ekismid

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.util.getUserProfileNotificationTokenRef
import com.mirivia.ekismid.util.getUserProfileRef
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val notificationId = 111
    private val channelId = "com.mirivia.ekismid.SHARE"

    /**
     * Looks the key up as a string resource name in this package; an unknown key gives id 0 and
     * null, otherwise the args, when present, fill the resource's format placeholders.
     */
    private fun resolveString(key: String, args: Array<String>?): String? {
        val resId = resources.getIdentifier(key, "string", packageName)
        return if (resId == 0) {
            null
        } else {
            args?.let {
                getString(resId, *it)
            } ?: run {
                getString(resId)
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        saveToken(token)
    }

    private fun saveToken(token: String) {
        FirebaseAuth.getInstance().currentUser?.let { firebaseUser ->
            val userId = firebaseUser.uid
            FirebaseDatabase.getInstance().let { database ->
                getUserProfileRef(database, userId).addListenerForSingleValueEvent(ShareValueListener(userId, token))
            }
        }
    }

    private class ShareValueListener(
        private val userId: String,
        private val token: String
    ) : ValueEventListener {
        /**
         * Read failures are ignored, so the token is simply not saved.
         */
        override fun onCancelled(databaseError: DatabaseError) {
        }

        /**
         * Only an existing profile gets the token entry set to true; a missing profile leaves the
         * token unsaved and nothing retries it.
         */
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                FirebaseDatabase.getInstance().let { database ->
                    getUserProfileNotificationTokenRef(database, userId, token).setValue(true)
                }
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Any exception while resolving or showing, such as args that do not fit the resource's
        // format, is swallowed and the message is dropped; data-only messages have no notification
        // and are ignored.
        try {
            remoteMessage.notification?.let { notification ->
                val titleValueArgs = notification.titleLocalizationArgs
                val titleValueResId = notification.titleLocalizationKey
                // A missing or empty key leaves the title null instead of showing the raw key; the
                // body is handled the same way.
                val title = if (titleValueResId?.isNotEmpty() == true) {
                    resolveString(titleValueResId, titleValueArgs)
                } else null

                val bodyValueArgs = notification.bodyLocalizationArgs
                val bodyValueResId = notification.bodyLocalizationKey
                val body = if (bodyValueResId?.isNotEmpty() == true) {
                    resolveString(bodyValueResId, bodyValueArgs)
                } else null

                if (body != null || title != null) {
                    showNotification(this, title, body)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Creating a channel whose id already exists does not reset the user's settings for it, so
     * calling this before every notification is harmless.
     */
    fun createNotificationChannel(context: Context, notificationManager: NotificationManager) {
        // Create the NotificationChannel
        val name = context.applicationContext.getString(R.string.animal_sharing)
        val importance = NotificationManager.IMPORTANCE_HIGH
        val shareChannel = NotificationChannel(channelId, name, importance).apply {
            enableLights(true)
            enableVibration(true)
            setShowBadge(true)
            lightColor = context.getColor(R.color.colorRose)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        notificationManager.createNotificationChannel(shareChannel)
    }

    fun showNotification(
        context: Context,
        title: String?,
        body: String?
    ) {
        val activityIntent = Intent(context, UserActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent,
        // updated in place; FLAG_IMMUTABLE is required when targeting Android 12 and later.
        val contentPendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Build the notification
        val builder = NotificationCompat.Builder(context, channelId).apply {
            setSmallIcon(R.drawable.ic_horse_ignoring)
            setColor(ContextCompat.getColor(context, R.color.colorRose))
            setDefaults(NotificationCompat.DEFAULT_ALL)
            setPriority(NotificationCompat.PRIORITY_MAX)
            setAutoCancel(true)
            setContentIntent(contentPendingIntent)
            title?.let { setContentTitle(it) }
            // The body goes into BigTextStyle so long text can expand, and into the content text
            // for the collapsed view.
            body?.let {
                setStyle(
                    NotificationCompat.BigTextStyle().run {
                        bigText(it)
                    }
                )
                setContentText(it)
            }
        }

        val notification = builder.build()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from Android O; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannel(context, notificationManager)

        notificationManager.notify(notificationId, notification)
    }
}
