/*
 * Common base for selectable options, holding a display label, a value string and whether the
 * option is enabled.
 */
package com.mirivia.ekismid.work.entry.option

abstract class Option(
    val label: String,
    val value: String,
    val enable: Boolean
)
