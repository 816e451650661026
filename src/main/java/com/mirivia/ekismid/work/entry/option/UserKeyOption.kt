/*
 * An option that carries a userKeyId string besides the label, value and enabled flag.
 */
package com.mirivia.ekismid.work.entry.option

class UserKeyOption(label: String,
                    value: String,
                    enable: Boolean,
                    val userKeyId: String) :
    Option(label, value, enable)
