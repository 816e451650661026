/*
 * Swaps the login and register screens inside an AuthActivity's container. Each change is animated
 * and added to the back stack, and a screen that is already shown is not pushed again.
 */
package com.mirivia.ekismid.utilities

import androidx.fragment.app.Fragment
import com.mirivia.ekismid.R
import com.mirivia.ekismid.auth.AuthActivity
import com.mirivia.ekismid.auth.LoginFragment
import com.mirivia.ekismid.auth.RegisterFragment

object AuthFragmentNavigator {
    /**
     * The first animation pair plays on a forward replace and the second when Back pops the entry;
     * the tag also names the back stack entry.
     */
    private fun replaceAuthFragment(activity: AuthActivity, fragment: Fragment, tag: String) {
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.fragment_slide_left_enter,
            R.anim.fragment_slide_left_exit,
            R.anim.fragment_slide_right_enter,
            R.anim.fragment_slide_right_exit
        )
        transaction.replace(R.id.frameLayout_container, fragment, tag)
        transaction.addToBackStack(tag)
        transaction.commit()
    }

    fun showCustomAuthFragment(activity: AuthActivity) {
        // Checks the fragment already in the container, so repeated calls do not stack duplicate
        // login screens.
        if (activity.supportFragmentManager.findFragmentById(R.id.frameLayout_container) !is LoginFragment) {
            replaceAuthFragment(activity, LoginFragment(), "CustomAuthFragment")
        }
    }

    fun showRegisterFragment(activity: AuthActivity, firstName: String?, lastName: String?) {
        if (activity.supportFragmentManager.findFragmentById(R.id.frameLayout_container) !is RegisterFragment) {
            replaceAuthFragment(activity, RegisterFragment.newInstance(firstName, lastName), "RegisterEkismFragment")
        }
    }
}
