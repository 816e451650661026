package com.mirivia.ekismid.contracts

/** Something whose displayed data can be refreshed **/
interface Refreshable {
    /**
     * Implementations reload whatever data they currently display; the call takes no arguments and
     * returns nothing.
     */
    fun refresh()
}
