/*
 * Contract for items that report whether they are currently enabled.
 */
package com.mirivia.ekismid

interface Selectable {
    fun isEnabled() : Boolean
}
