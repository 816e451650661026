package com.mirivia.ekismid.markets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mirivia.ekismid.MarketViewModel
import com.mirivia.ekismid.MyApplication

/**
 * Reads fragment.activity only inside create, so that field must be set before the ViewModel is
 * first requested; other classes throw IllegalArgumentException.
 */
class MarketsViewModelFactory(
    private val viewModelClass: Class<*>,
    private val fragment: MarketsFilterFragment
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(viewModelClass)) {
            @Suppress("UNCHECKED_CAST")
            return MarketViewModel(fragment.activity.application as MyApplication) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
