/*
 * Shows a dialog with a search box that looks up users by name prefix in the usersIndex node of
 * Firebase Realtime Database, and lists the matches in a RecyclerView. Typing runs
 * onQueryTextChange, which starts a one-shot query. onDataChange parses and filters the result and
 * pushes it into UsersInfoViewModel, whose LiveData observer, set up in onCreate, hands it to the
 * adapter. Picking a user or dismissing the dialog reports back to the target fragment through
 * onActivityResult. A list of user ids to exclude travels through the arguments and the saved
 * state.
 */
package com.mirivia.ekismid.usersearch

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.R
import com.mirivia.ekismid.UserDataViewModel
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.adapters.EkismMemberAdapter
import com.mirivia.ekismid.util.removeDiacriticalMarks
import com.mirivia.ekismid.utilities.Helpers
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

class UserSearchFragment : DialogFragment(), UserSelectionListener, SearchView.OnQueryTextListener, ValueEventListener {
    private val usersIndexRef = FirebaseDatabase.getInstance().getReference("usersIndex")
    /**
     * The current query is kept so its listener can be removed before a new search or when the
     * fragment stops.
     */
    private var usersQuery: Query? = null

    private lateinit var activity: BaseActivity
    private lateinit var mEkismUsersInfoViewModel: UsersInfoViewModel
    /**
     * Ids to leave out of the results; null means nothing is excluded.
     */
    private var excludedUserIds: ArrayList<String>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that onCreate can restore the exclusion list after the fragment is recreated.
        outState.putStringArrayList(EXTRA_USERS, excludedUserIds)
    }

    override fun onStart() {
        super.onStart()
        // The dialog takes the full screen width, and its height follows its content.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onStop() {
        super.onStop()
        usersQuery?.removeEventListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val searchView = requireView().findViewById<SearchView>(R.id.searchView)
        // Expanded so the search field is open and ready for typing at once.
        searchView.isIconified = false
        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                // Closing the search box closes the whole dialog.
                dismiss()
                return false
            }
        })

        val memberAdapter = EkismMemberAdapter(activity, this)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch)
        recyclerView.adapter = memberAdapter
        recyclerView.addItemDecoration(widget.recycler.divider.ItemDividerDecoration(memberAdapter))

        recyclerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Hide keyboard
                Helpers.hideKeyboard(activity)
                // Returning false lets the RecyclerView still handle its own scrolling and taps.
                return false
            }
        })

        searchView.setOnQueryTextListener(this)
    }

    override fun onQueryTextSubmit(newText: String?) = false

    override fun onQueryTextChange(newText: String?): Boolean {
        newText ?: return false

        val query = newText
                .toLowerCase()
                .trim()
                .removeDiacriticalMarks()
        // A query is sent only when it has three or more characters after normalising. For
        // example, "  Ann " becomes "ann" (3 characters) and searches, while "an" does nothing.
        if (query.length > 2) {
            // Dropping the previous listener means an earlier, slower query cannot overwrite newer
            // results.
            usersQuery?.removeEventListener(this)
            // "\uf8ff" sorts after other characters, so the range covers names starting with the query
            usersQuery = usersIndexRef.orderByChild("name")
                    .startAt(query)
                    .endAt("$query\uf8ff")
                    .limitToFirst(100)
            // With a single-value listener, the result arrives once in onDataChange and is not
            // updated later.
            usersQuery?.addListenerForSingleValueEvent(this)
        }

        return false
    }

    override fun onUserSelected(userInfo: UserInfo) {
        // The target receives RESULT_FIRST_USER with the chosen UserInfo under EXTRA_MEMBER, using
        // the same request code that newInstance set.
        targetFragment?.let {
            val intent = Intent().apply { putExtra(EXTRA_MEMBER, userInfo) }
            it.onActivityResult(2131231, Activity.RESULT_FIRST_USER, intent)
        }

        // Dismissing also leads to onDismiss, so after the selection the target receives RESULT_OK
        // as well.
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // This is sent with an empty Intent on every dismissal, whether or not a user was picked.
        targetFragment?.onActivityResult(2131231, Activity.RESULT_OK, Intent())

        super.onDismiss(dialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host returned by getActivity() must be a BaseActivity, or this cast throws
        // ClassCastException.
        activity = getActivity() as BaseActivity
        // Saved state takes precedence over the arguments for the exclusion list.
        val safeState = savedInstanceState ?: arguments
        safeState?.let {
            excludedUserIds = it.getStringArrayList(EXTRA_USERS)
        }

        mEkismUsersInfoViewModel = ViewModelProvider(this).get(UsersInfoViewModel::class.java)

        // The adapter is read from the RecyclerView on each update, so the view must exist and
        // hold an EkismMemberAdapter.
        mEkismUsersInfoViewModel.users.observe(this, Observer<List<UserInfo>> { userInfos ->
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch)
            val memberAdapter = recyclerView.adapter as EkismMemberAdapter
            memberAdapter.setItems(userInfos)
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_dialog_ekism_member, container, false)
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        val excludeUsers = excludedUserIds
        // The current user's profile comes from the activity-scoped UserDataViewModel. If that
        // profile is not a Success, the viewer is treated as a non-admin.
        val viewModel = ViewModelProvider(activity).get(UserDataViewModel::class.java)
        val profile = viewModel.profile.value as? ViewState.Success
        val member = profile?.value
        val isCurrentUserAdmin = member?.admin == true

        // Two filters run in turn: the first drops excluded ids, the second hides admins unless
        // the viewer is an admin. For example, with excluded [u1] and a non-admin viewer, the
        // results u1, u2 (admin) and u3 leave only u3.
        val users = UserInfo.fromSnapshot(snapshot).filter {
            if (excludeUsers == null || !excludeUsers.contains(it.userId)) {
                true
            } else {
                false
            }
        }.filter {
            if(it.isAdmin && !isCurrentUserAdmin) {
                false
            } else {
                true
            }
        }

        // Setting the LiveData value lets the observer registered in onCreate refresh the adapter.
        mEkismUsersInfoViewModel.setUsers(users)
    }

    override fun onCancelled(error: DatabaseError) {
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_USERS = "usersToExclude"
        private const val EXTRA_MEMBER = "ekismUserInfo"

        fun newInstance(target: Fragment, usersToExclude: ArrayList<String>?): UserSearchFragment {
            return UserSearchFragment().apply {
                // This request code is the one passed back in onUserSelected and onDismiss.
                setTargetFragment(target, 2131231)

                val args = Bundle()
                // A null list is stored as is, which leaves excludedUserIds null, so nothing is
                // excluded.
                args.putStringArrayList(EXTRA_USERS, usersToExclude)

                arguments = args
            }
        }
    }
}
