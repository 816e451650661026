/*
 * Swaps the screen inside a host fragment's child container between news, the animal profile in
 * its main or relation mode, and the report screen. Each method checks the fragment currently in
 * the container and replaces it only when a different screen is requested. The change is added to
 * the host's child back stack, so Back returns to the previous screen.
 */
package com.mirivia.ekismid.utilities

import androidx.fragment.app.Fragment
import com.mirivia.ekismid.R
import com.mirivia.ekismid.fragments.AnimalProfileFragment
import com.mirivia.ekismid.fragments.ReportFragment
import com.mirivia.ekismid.news.NewsFragment

object ChildFragmentNavigator {
    fun showNewsFragment(fragment: Fragment) {
        // The child fragment manager keeps the change within the host fragment and ties it to the
        // host's lifetime.
        val current = fragment.childFragmentManager.findFragmentById(R.id.frameLayout_child_container)
        if (current !is NewsFragment) {
            val transaction = fragment.childFragmentManager.beginTransaction()
            transaction.replace(R.id.frameLayout_child_container, NewsFragment(), "NewsFragment")
            // An unnamed back stack entry; Back on the child manager undoes the replace.
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }

    fun showAnimalProfileMain(fragment: Fragment) {
        val current = fragment.childFragmentManager.findFragmentById(R.id.frameLayout_child_container)
        // One fragment class serves both profile modes, so a type check alone is not enough. An
        // AnimalProfileFragment in RELATION mode is replaced with a new MAIN instance, while any
        // other result of getDisplayTypeIfInitialized leaves the current fragment in place.
        if (
            current !is AnimalProfileFragment ||
            current.getDisplayTypeIfInitialized() == AnimalProfileFragment.Companion.DisplayType.RELATION
        ) {
            val transaction = fragment.childFragmentManager.beginTransaction()
            transaction.replace(
                R.id.frameLayout_child_container,
                AnimalProfileFragment.Companion.newInstance(AnimalProfileFragment.Companion.DisplayType.MAIN),
                "AnimalProfileFragment"
            )
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }

    fun showAnimalProfileRelation(fragment: Fragment) {
        val current = fragment.childFragmentManager.findFragmentById(R.id.frameLayout_child_container)
        // Mirror of showAnimalProfileMain: only a MAIN-mode profile, or a different fragment, is
        // replaced with a RELATION instance.
        if (
            current !is AnimalProfileFragment ||
            current.getDisplayTypeIfInitialized() == AnimalProfileFragment.Companion.DisplayType.MAIN
        ) {
            val transaction = fragment.childFragmentManager.beginTransaction()
            transaction.replace(
                R.id.frameLayout_child_container,
                AnimalProfileFragment.Companion.newInstance(AnimalProfileFragment.Companion.DisplayType.RELATION),
                "AnimalProfileFragment"
            )
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }

    fun showReportFragment(fragment: Fragment) {
        val current = fragment.childFragmentManager.findFragmentById(R.id.frameLayout_child_container)
        if (current !is ReportFragment) {
            val transaction = fragment.childFragmentManager.beginTransaction()
            // A report requested while another screen is shown pushes a fresh ReportFragment; an
            // existing one is left untouched.
            transaction.replace(R.id.frameLayout_child_container, ReportFragment(), "ReportFragment")
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }
}
