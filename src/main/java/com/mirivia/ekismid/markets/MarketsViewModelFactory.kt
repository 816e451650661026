package com.mirivia.ekismid.markets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mirivia.ekismid.FavoriteMarketsViewModel
import com.mirivia.ekismid.MarketViewModel
import com.mirivia.ekismid.MyApplication

/**
 * With a fragment it builds MarketViewModel, reading fragment.activity only inside create, so that
 * field must be set before the ViewModel is first requested; without one it builds
 * FavoriteMarketsViewModel. Classes viewModelClass cannot be assigned to throw
 * IllegalArgumentException.
 */
class MarketsViewModelFactory(
    private val viewModelClass: Class<*>,
    private val fragment: MarketsFilterFragment? = null
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (!modelClass.isAssignableFrom(viewModelClass)) throw IllegalArgumentException("Unknown ViewModel class")

        @Suppress("UNCHECKED_CAST")
        if (fragment != null) {
            return MarketViewModel(fragment.activity.application as MyApplication) as T
        }
        @Suppress("UNCHECKED_CAST")
        return FavoriteMarketsViewModel() as T
    }
}
