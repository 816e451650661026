/*
 * Receives scheduled reminder broadcasts and posts the Notification carried in the intent under
 * its id. Boot-completed broadcasts reach the receiver but are ignored. Nothing is posted unless
 * the application context is MyApplication.
 */
package com.mirivia.ekismid.utilities

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mirivia.ekismid.MyApplication

class ReminderBroadcast : BroadcastReceiver() {

    companion object {
        /**
         * These are the extra keys a sender must use: the Notification goes under notificationKey
         * and a positive int id goes under notificationIdKey.
         */
        val notificationKey = "notification"
        var notificationIdKey = "notificationId"
        var notificationNameKey = "notificationName"

        private val bootCompletedAction = "android.intent.action.BOOT_COMPLETED"
        private val quickBootAction = "android.intent.action.QUICKBOOT_POWERON"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null) {
            when (intent.action) {
                bootCompletedAction,
                quickBootAction -> {
                    // Boot broadcasts are ignored here
                }
                else -> {
                    val contextApp = context.applicationContext
                    if (contextApp is MyApplication) {
                        val notificationManager = context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        val notification = intent.getParcelableExtra<Notification>(notificationKey)
                        if (notification != null) {
                            // A missing id reads as 0 and is skipped, as is any negative id. Id 5
                            // posts, and a later post with id 5 replaces it.
                            val notificationId = intent.getIntExtra(notificationIdKey, 0)
                            if (notificationId > 0) {
                                notificationManager.notify(notificationId, notification)
                            }
                        }
                    }
                }
            }
        }
    }

}
