/*
 * Shows an animal's screen as a strip of tabs, and each tab swaps in a child fragment through
 * ChildFragmentNavigator. onCreate picks the current AnimalTab from saved state, with ACTIVITY as
 * the default. onCreateView removes the RELATIONS and REPORT tabs for users who don't own the
 * animal, and onViewCreated wires every remaining tab to onClick and then clicks the current one.
 * onClick is the one place that restyles the strip, records the tab and navigates, so the first
 * display and later taps follow the same path. The host must be an AnimalActivity, which is cast
 * in onCreate and used by every later step.
 */
package com.mirivia.ekismid.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.AnimalActivity
import com.mirivia.ekismid.utilities.ChildFragmentNavigator

class AnimalFragment : Fragment(), View.OnClickListener {

    /**
     * Backgrounds depend on position (first, middle, last) and on selection. Each one loads lazily
     * on first use, so the fragment must be attached for context to be non-null.
     */
    private val firstSelectedDrawable by lazy { ContextCompat.getDrawable(context!!, R.drawable.shape_tab_first_selected)!! }
    private val middleSelectedDrawable by lazy { ContextCompat.getDrawable(context!!, R.drawable.shape_tab_middle_selected)!! }
    private val lastSelectedDrawable by lazy { ContextCompat.getDrawable(context!!, R.drawable.shape_tab_last_selected)!! }
    private val firstUnselectedDrawable by lazy { ContextCompat.getDrawable(context!!, R.drawable.shape_tab_first_unselected)!! }
    private val middleUnselectedDrawable by lazy { ContextCompat.getDrawable(context!!, R.drawable.shape_tab_middle_unselected)!! }
    private val lastUnselectedDrawable by lazy { ContextCompat.getDrawable(context!!, R.drawable.shape_tab_last_unselected)!! }
    /**
     * Assigned in onCreate; onCreateView already reads it, so onCreate must run first.
     */
    private lateinit var activity: AnimalActivity
    /**
     * The shown tab: restored in onCreate, changed only in onClick and written out in
     * onSaveInstanceState.
     */
    private lateinit var tab: AnimalTab

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // An enum is Serializable, so the tab round-trips through the Bundle, and onCreate casts
        // it back.
        outState.putSerializable(currentTabKey, tab)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity.setToolbarTitle(activity.animalName)
        val tabsContainer = view.findViewById<LinearLayout>(R.id.linearLayoutTabs)
        // Listeners go only on the tabs that survived removal in onCreateView.
        for (child in tabsContainer.children)
            child.setOnClickListener(this)
        val tabId = when (tab) {
            AnimalTab.ACTIVITY -> R.id.textView_tab_activity
            AnimalTab.PROFILE -> R.id.textView_tab_profile
            AnimalTab.RELATIONS -> R.id.textView_tab_relations
            AnimalTab.REPORT -> R.id.textView_tab_report
            else -> throw IllegalStateException()
        }
        // Reuses the tap path so the restored tab gets both its styling and its child fragment,
        // which means a recreated fragment shows the saved tab again.
        tabsContainer.findViewById<TextView>(tabId).performClick()
    }

    override fun onClick(v: View?) {
        // Only TextView tabs carry ids that map to a AnimalTab.
        if (v !is TextView)
            return
        // Each tab view's id maps to exactly one AnimalTab.
        val selectedTab = when (v.id) {
            R.id.textView_tab_activity -> AnimalTab.ACTIVITY
            R.id.textView_tab_profile -> AnimalTab.PROFILE
            R.id.textView_tab_relations -> AnimalTab.RELATIONS
            R.id.textView_tab_report -> AnimalTab.REPORT
            else -> throw IllegalStateException()
        }
        // Non-owners never have these two views, because onCreateView removes them, so a click on
        // one here fails with an exception instead of showing a restricted tab.
        if (!activity.isUserOwnerOfAnimal() && (selectedTab == AnimalTab.RELATIONS || selectedTab == AnimalTab.REPORT))
            throw IllegalStateException()
        val tabsContainer = view!!.findViewById<LinearLayout>(R.id.linearLayoutTabs)
        // Counts only the tabs still present. For a non-owner's two tabs, index 0 gets the first
        // shape and index 1 (tabsCount - 1) gets the last.
        val tabsCount = tabsContainer.childCount
        tabsContainer.children.forEachIndexed { index, child ->
            when (child) {
                v -> {
                    (child as TextView).apply {
                        // Index 0 is matched before tabsCount - 1, so a strip with a single tab
                        // would take the first shape.
                        background = when (index) {
                            0 -> firstSelectedDrawable
                            tabsCount - 1 -> lastSelectedDrawable
                            else -> middleSelectedDrawable
                        }
                        setTextColor(Color.WHITE)
                    }
                }
                else -> {
                    (child as TextView).apply {
                        background = when (index) {
                            0 -> firstUnselectedDrawable
                            tabsCount - 1 -> lastUnselectedDrawable
                            else -> middleUnselectedDrawable
                        }
                        // Unselected tabs take the activity's rose color, and the selected one is
                        // white.
                        setTextColor(activity.roseColor)
                    }
                }
            }
        }
        // Stored only after the owner check passes, so onSaveInstanceState keeps the tab that is
        // actually shown.
        tab = selectedTab
        when (selectedTab) {
            AnimalTab.ACTIVITY -> ChildFragmentNavigator.showNewsFragment(this)
            AnimalTab.PROFILE -> ChildFragmentNavigator.showAnimalProfileMain(this)
            AnimalTab.RELATIONS -> ChildFragmentNavigator.showAnimalProfileRelation(this)
            AnimalTab.REPORT -> ChildFragmentNavigator.showReportFragment(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the fragment is hosted by any other activity.
        activity = getActivity() as AnimalActivity
        tab = if (savedInstanceState != null) {
            // A missing or wrong-typed value falls back to ACTIVITY.
            savedInstanceState.getSerializable(currentTabKey) as? AnimalTab ?: AnimalTab.ACTIVITY
        } else {
            AnimalTab.ACTIVITY
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        super.onCreateView(inflater, container, savedInstanceState)
            .let {
                val view = inflater.inflate(R.layout.fragment_animal, container, false)
                // Removing the views, not hiding them, also shrinks childCount, which the styling
                // in onClick relies on.
                if (!activity.isUserOwnerOfAnimal())
                    (view.findViewById<LinearLayout>(R.id.linearLayoutTabs)).apply {
                        removeView(view.findViewById<TextView>(R.id.textView_tab_relations))
                        removeView(view.findViewById<TextView>(R.id.textView_tab_report))
                    }
                view
            }

    override fun onDestroyView() {
        super.onDestroyView()
        // Collapses the activity's app bar whenever this view is torn down.
        activity.collapseAppBar()
    }

    companion object {
        /**
         * Bundle key for the current tab.
         */
        private const val currentTabKey = "BUNDLE_PARAM_CURRENT_TAB"
    }
}
