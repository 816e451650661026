/*
 * Builds two lookup tables when the class loads, each indexed by a
 * CalendarFragment.DisplayWorkType ordinal and giving TRAINING, CARE and FULL a number from 1 to
 * 3, with each table using its own order.
 */
package com.mirivia.ekismid.access;

public final class AccessLevelSwitchMap {
    public static final int[] $SwitchMap$com$apptree$ekismid$ui$work$access$CalendarFragment$DisplayWorkType;
    public static final int[] $SwitchMap$com$apptree$ekismid$ui$work$access$CalendarFragment$DisplayWorkType$;

    static {
        int[] iArr = new int[CalendarFragment.DisplayWorkType.values().length];
        $SwitchMap$com$apptree$ekismid$ui$work$access$CalendarFragment$DisplayWorkType = iArr;
        iArr[CalendarFragment.DisplayWorkType.TRAINING.ordinal()] = 1;
        iArr[CalendarFragment.DisplayWorkType.CARE.ordinal()] = 2;
        iArr[CalendarFragment.DisplayWorkType.FULL.ordinal()] = 3;

        int[] iArr2 = new int[CalendarFragment.DisplayWorkType.values().length];
        $SwitchMap$com$apptree$ekismid$ui$work$access$CalendarFragment$DisplayWorkType$ = iArr2;
        // Here FULL comes first: FULL reads 1 in this array but 3 in the first one, so the two
        // tables cannot be swapped.
        iArr2[CalendarFragment.DisplayWorkType.FULL.ordinal()] = 1;
        iArr2[CalendarFragment.DisplayWorkType.TRAINING.ordinal()] = 2;
        iArr2[CalendarFragment.DisplayWorkType.CARE.ordinal()] = 3;
    }
}
