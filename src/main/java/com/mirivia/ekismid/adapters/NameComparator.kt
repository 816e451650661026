/*
 * Orders UserAnimalsAccess entries by comparing removeDiacriticalMarks applied to each name. It
 * sorts the animal chooser list.
 */
package com.mirivia.ekismid.adapters

import com.mirivia.ekismid.model.UserAnimalsAccess
import com.mirivia.ekismid.util.removeDiacriticalMarks
import java.util.Comparator

class NameComparator : Comparator<UserAnimalsAccess> {
    override fun compare(o1: UserAnimalsAccess, o2: UserAnimalsAccess): Int = compareValues(o1.name.removeDiacriticalMarks(), o2.name.removeDiacriticalMarks())
}
