/*
 * Fills one table, indexed by Granularity ordinal, that gives DAY 1, MONTH 2 and YEAR 3; any other
 * Granularity constant keeps the array's default 0.
 */
package com.mirivia.ekismid.adapters;

import com.mirivia.ekismid.Granularity;

public final class DateUnitSwitchMap {
    public static final int[] $SwitchMap$com$apptree$ekismid$Granularity;

    static {
        int[] iArr = new int[Granularity.values().length];
        $SwitchMap$com$apptree$ekismid$Granularity = iArr;
        iArr[com.mirivia.ekismid.Granularity.DAY.ordinal()] = 1;
        iArr[com.mirivia.ekismid.Granularity.MONTH.ordinal()] = 2;
        iArr[com.mirivia.ekismid.Granularity.YEAR.ordinal()] = 3;
    }
}
