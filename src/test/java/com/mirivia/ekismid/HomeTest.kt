package com.mirivia.ekismid

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.mirivia.ekismid.activities.AnimalActivity
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.animalform.AnimalFormFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class HomeTest {
    /** A new account and the profile node that registration writes (AuthActivity.saveUserProfile). */
    private fun newUser(email: String, first: String, last: String): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret12"); idle(2)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        FirebaseDatabase.getInstance().getReference("users").child(uid)
            .setValue(mapOf("profile" to mapOf("email" to email, "firstName" to first, "lastName" to last))); idle(2)
        return uid
    }

    private fun home(): UserActivity = Robolectric.buildActivity(UserActivity::class.java).setup().get().also { idle() }

    private fun tap(view: View?) { view!!.performClick(); idle() }

    private fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView

    private val UserActivity.screen get() = supportFragmentManager.findFragmentById(R.id.framelayout_container)

    @Test
    fun myAnimalsPlusRowCreatesAnAnimalThatOpens() {
        newUser("ann@example.com", "Ann", "Lee")
        val a = home()
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(1, list.adapter!!.itemCount)
        tap(list.findViewHolderForAdapterPosition(0)!!.itemView)
        assertTrue(a.screen is AnimalFormFragment)
        a.findViewById<EditText>(R.id.textInputEditTextHorseName).setText("Bella")
        tap(a.findViewById(R.id.textInputEditTextSpecies))
        tap(findText(dialogView(), "Cat")!!.parent as View)
        tap(a.findViewById(R.id.textInputEditTextBirthdate))
        tap((ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        tap(a.findViewById(R.id.imageViewAnimalMainPhoto))
        val pick = shadowOf(a).nextStartedActivityForResult
        val file = File.createTempFile("pic", ".png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))); idle()
        tap(a.findViewById(R.id.buttonSave))
        assertEquals(2, list.adapter!!.itemCount)
        tap(list.findViewHolderForAdapterPosition(0)!!.itemView)
        val started = shadowOf(a).nextStartedActivity
        assertEquals(AnimalActivity::class.java.name, started.component!!.className)
    }
}
