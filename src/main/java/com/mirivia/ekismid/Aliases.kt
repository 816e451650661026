package com.mirivia.ekismid

typealias ViewIds = R.id
typealias UserViewModel = UserDataViewModel
typealias BillingResponse = BillingMessages
typealias SkuSubscriptionTypesDetailsViewModel = SkuPacksViewModel
