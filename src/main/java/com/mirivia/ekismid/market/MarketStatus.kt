/*
 * Publication state, each constant carrying its lowercase string code.
 */
package com.mirivia.ekismid.market

enum class MarketStatus(val code: String) { DRAFT("draft"), PUBLISHED("published") }
