/*
 * Shares one billing SkuDetails through LiveData. setSkuDetails sets it synchronously, so it must
 * run on the main thread, and null clears it.
 */
package com.mirivia.ekismid

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.billingclient.api.SkuDetails

class SkuDetailsViewModel : ViewModel() {
    private val skuDetailsState = MutableLiveData<SkuDetails>()

    val skuDetails: LiveData<SkuDetails>
        get() = skuDetailsState

    fun setSkuDetails(details: SkuDetails?) {
        skuDetailsState.value = details
    }

}
