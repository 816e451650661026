/*
 * An option that adds a string key to the inherited label, value and enabled flag.
 */
package com.mirivia.ekismid.work.entry.option

class KeyedOption(label: String,
                  value: String,
                  enable: Boolean,
                  val key: String) :
    Option(label, value, enable)
