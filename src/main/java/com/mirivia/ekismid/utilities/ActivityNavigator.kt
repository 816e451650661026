/*
 * Starts another activity with a left-slide transition and finishes the calling one, so Back does
 * not return to it.
 */
package com.mirivia.ekismid.utilities

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.mirivia.ekismid.R

object ActivityNavigator {
    fun launchActivityAndFinish(activity: AppCompatActivity, cls: Class<*>) {
        activity.startActivity(Intent(activity, cls))
        activity.overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit)
        activity.finish()
    }
}
