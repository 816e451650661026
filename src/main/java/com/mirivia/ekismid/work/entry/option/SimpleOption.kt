/*
 * An Option subclass with no added fields; only its type tells it apart from sibling options.
 */
package com.mirivia.ekismid.work.entry.option

class SimpleOption(label: String,
                   value: String,
                   enable: Boolean) :
    Option(label, value, enable)
