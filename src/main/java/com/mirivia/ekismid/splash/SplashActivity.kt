/*
 * Routes the launch screen. Without a signed-in Firebase user it goes to AuthActivity. With one it
 * reads that user's record once, then goes to UserActivity if the record exists and to
 * AuthActivity if not.
 */
package com.mirivia.ekismid.splash

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mirivia.ekismid.MyApplication
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.auth.AuthActivity
import com.mirivia.ekismid.utilities.ActivityNavigator
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class SplashActivity : AppCompatActivity(), ValueEventListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as MyApplication).fetchMarketExchange()
    }

    override fun onStart() {
        super.onStart()
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        if (firebaseUser != null) {
            // The record lives at users/<uid>. A single-value listener fires once, so the routing
            // runs one time per onStart.
            val userRef = FirebaseDatabase.getInstance().getReference("users")
                .child(firebaseUser.uid)
            userRef.addListenerForSingleValueEvent(this)
        } else {
            ActivityNavigator.launchActivityAndFinish(this, AuthActivity::class.java)
        }
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // A signed-in user without a users record is sent back to authentication rather than into
        // the app.
        if (dataSnapshot.exists()) {
            ActivityNavigator.launchActivityAndFinish(this, UserActivity::class.java)
        } else {
            ActivityNavigator.launchActivityAndFinish(this, AuthActivity::class.java)
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        // When the read is cancelled, only a toast is shown; no screen is launched and the splash
        // stays open.
        Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show()
    }

}
