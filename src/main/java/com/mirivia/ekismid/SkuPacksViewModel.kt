/*
 * Holds a list of billing SkuDetails in LiveData. setSkuPacks replaces the whole list with a
 * synchronous set, so it must be called on the main thread.
 */
package com.mirivia.ekismid

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.billingclient.api.SkuDetails

class SkuPacksViewModel : ViewModel() {
    private val skuPacksState = MutableLiveData<List<SkuDetails>>()

    val skuPacks: LiveData<List<SkuDetails>>
        get() = skuPacksState

    fun setSkuPacks(skuPacksDetails: List<SkuDetails>) {
        skuPacksState.value = skuPacksDetails
    }

}
