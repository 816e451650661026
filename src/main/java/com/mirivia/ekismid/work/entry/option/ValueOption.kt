/*
 * An Option subclass with no added fields, so only its type sets it apart from the others.
 */
package com.mirivia.ekismid.work.entry.option

class ValueOption(label: String,
                  value: String,
                  enable: Boolean) :
    Option(label, value, enable)
