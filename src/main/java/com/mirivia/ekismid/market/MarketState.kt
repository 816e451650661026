/*
 * An ad's publication state, turned into a colour and status text for display. A draft is always
 * black. A published ad is red once endsAt is before the current time and green otherwise, with
 * the end date in the default locale's full date style.
 */
package com.mirivia.ekismid.market

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.mirivia.ekismid.R
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

sealed class MarketState : Serializable {
    class DraftState : MarketState() {
        override fun getStateString(context: Context): Pair<Int, String> {
            return Pair(Color.BLACK, context.getString(R.string.market_state_draft))
        }
    }

    class PublishedState(val startedAt: Date, val endsAt: Date) : MarketState() {
        /**
         * Reads the clock on every call, so an object that is kept around turns expired once
         * endsAt passes.
         */
        fun isExpired(): Boolean {
            return endsAt.before(Date())
        }
        fun getStartDate(context: Context): String {
            // startedAt in full date style for the default locale, placed into the resource
            // string.
            return context.getString(R.string.market_state_ad_published_at, SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL, Locale.getDefault()).format(startedAt))
        }

        override fun getStateString(context: Context): Pair<Int, String> {
            if (isExpired()) {
                return Pair(
                    ContextCompat.getColor(context, R.color.market_state_red),
                    context.getString(
                        R.string.market_state_expired,
                        SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL, Locale.getDefault()).format(endsAt)
                    )
                )
            } else {
                return Pair(
                    ContextCompat.getColor(context, R.color.market_state_green),
                    context.getString(
                        R.string.market_state_published,
                        SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL, Locale.getDefault())
                            .format(endsAt)
                    )
                )
            }

        }
    }

    /**
     * The Int is a colour value: a Color constant or a colour resolved from resources.
     */
    abstract fun getStateString(context: Context): Pair<Int, String>
}
