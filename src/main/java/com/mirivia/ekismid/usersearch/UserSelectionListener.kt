/*
 * Callback that receives the user chosen from a search result list.
 */
package com.mirivia.ekismid.usersearch

interface UserSelectionListener {
    fun onUserSelected(user: UserInfo)
}
