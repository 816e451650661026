/*
 * Holds the latest filtered search results as LiveData, so the search dialog's observer can redraw
 * its list.
 */
package com.mirivia.ekismid.usersearch

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

class UsersInfoViewModel : ViewModel() {
    private val _users = MutableLiveData<List<UserInfo>>()

    val users: LiveData<List<UserInfo>>
        get() = _users

    fun setUsers(users: List<UserInfo>) {
        _users.value = users
    }
}
