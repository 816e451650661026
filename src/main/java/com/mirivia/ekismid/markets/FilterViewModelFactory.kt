/*
 * Builds a MarketStatsViewModel whenever the requested class is the constructor's class or one of
 * its supertypes, and throws IllegalArgumentException for any other request.
 */
package com.mirivia.ekismid.markets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mirivia.ekismid.MarketStatsViewModel

class FilterViewModelFactory(private val viewModelClass: Class<*>) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(viewModelClass)) {
            @Suppress("UNCHECKED_CAST") return MarketStatsViewModel() as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
