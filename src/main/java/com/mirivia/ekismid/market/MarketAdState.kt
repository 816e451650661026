/*
 * Either no ad or one loaded MarketAd, as a Serializable sealed type so a when over it is
 * exhaustive.
 */
package com.mirivia.ekismid.market

import java.io.Serializable

sealed class MarketAdState : Serializable {
    class EmptyAdState : MarketAdState() {
    }
    class LoadedAdState(val marketAd: MarketAd) : MarketAdState() {
    }
}
