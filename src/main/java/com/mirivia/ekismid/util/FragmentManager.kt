package com.mirivia.ekismid.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.mirivia.ekismid.R

/**
 * Returns the fragment currently shown in the main container.
 *
 * @return The fragment in the container, or null if there is none.
 */
fun FragmentManager.currentFragment(): Fragment? {
    return findFragmentById(R.id.framelayout_container)
}

/**
 * Pops the fragment stack in the given FragmentManager up to the specified tag.
 *
 * @param tag The tag of the fragment to pop up to.
 * @param inclusive Whether to include the fragment with the given tag in the pop.
 * @param immediate Whether to perform the pop operation synchronously or not.
 * @return true if an entry with the given tag was found and popped to, false otherwise.
 */
fun FragmentManager.popStackUntilSpecificFragment(tag: String, inclusive: Boolean, immediate: Boolean): Boolean {
    val shouldPop = backStackEntryCount > 0
    var popped = false
    var currentFragmentInStackPos: Int
    var fragmentTag: String?
    if (shouldPop) {
        // Scans from the top entry downward, so the most recent entry with a matching name is
        // found first.
        var i = (backStackEntryCount - 1)
        while (i >= 0) {
            currentFragmentInStackPos = i
            val entry = getBackStackEntryAt(currentFragmentInStackPos)
            fragmentTag = entry.name
            // Entries without a name never match, because tag is non-null.
            if (fragmentTag.equals(tag, ignoreCase = true)) {
                popped = true
                // The non-immediate pop is only queued, so the stack is unchanged when this
                // returns. The immediate variant pops before returning.
                if (!immediate) popBackStack(tag, if (inclusive) FragmentManager.POP_BACK_STACK_INCLUSIVE else 0)
                else popBackStackImmediate(tag, if (inclusive) FragmentManager.POP_BACK_STACK_INCLUSIVE else 0)
                break
            }
            i--
        }
    }
    // False when the stack is empty or no name matches. True means a pop was requested.
    return popped
}
