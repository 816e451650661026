/*
 * An option that carries an AnimalUser in addition to the label, value and enabled flag it
 * inherits from Option.
 */
package com.mirivia.ekismid.work.entry.option

import com.mirivia.ekismid.model.AnimalUser

class AnimalUserOption(label: String,
                       value: String,
                       enable: Boolean,
                       val animalUser: AnimalUser) : Option(label, value, enable)
