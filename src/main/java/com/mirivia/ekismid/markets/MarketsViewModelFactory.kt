package com.mirivia.ekismid.markets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mirivia.ekismid.FavoriteMarketsViewModel

class MarketsViewModelFactory(private val viewModelClass: Class<*>): ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (!modelClass.isAssignableFrom(viewModelClass)) throw IllegalArgumentException("Unknown ViewModel class")

        // Always builds FavoriteMarketsViewModel; the check only rejects classes that
        // viewModelClass cannot be assigned to.
        return FavoriteMarketsViewModel() as T
    }
}
