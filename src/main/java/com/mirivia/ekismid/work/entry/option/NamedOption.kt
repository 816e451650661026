/*
 * An option that adds a name string to the inherited label, value and enabled flag.
 */
package com.mirivia.ekismid.work.entry.option

class NamedOption(label: String,
                  value: String,
                  enable: Boolean,
                  val name: String) :
    Option(label, value, enable)
