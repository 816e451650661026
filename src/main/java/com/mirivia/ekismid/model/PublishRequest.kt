/*
 * Bundles a market ad and an extended animal profile with a publish callback for the caller.
 */
package com.mirivia.ekismid.model

import com.mirivia.ekismid.market.MarketAd

class PublishRequest(val marketAd: MarketAd, val animalProfileExtended: AnimalProfileExtended, val publish: () -> Unit)
