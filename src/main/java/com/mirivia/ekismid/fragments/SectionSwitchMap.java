/*
 * Builds two tables with the same contents, indexed by AnimalTab ordinal, that number ACTIVITY,
 * PROFILE, RELATIONS and REPORT 1 through 4 in that order.
 */
package com.mirivia.ekismid.fragments;

public final class SectionSwitchMap {
    public static final int[] $SwitchMap$com$apptree$ekismid$ui$fragments$AnimalTab;
    public static final int[] $SwitchMap$com$apptree$ekismid$ui$fragments$AnimalTab$;

    static {
        // Each array has one slot per AnimalTab constant, and any constant not assigned below
        // reads 0.
        int[] iArr = new int[AnimalTab.values().length];
        $SwitchMap$com$apptree$ekismid$ui$fragments$AnimalTab = iArr;
        iArr[AnimalTab.ACTIVITY.ordinal()] = 1;
        iArr[AnimalTab.PROFILE.ordinal()] = 2;
        iArr[AnimalTab.RELATIONS.ordinal()] = 3;
        iArr[AnimalTab.REPORT.ordinal()] = 4;

        int[] iArr2 = new int[AnimalTab.values().length];
        $SwitchMap$com$apptree$ekismid$ui$fragments$AnimalTab$ = iArr2;
        iArr2[AnimalTab.ACTIVITY.ordinal()] = 1;
        iArr2[AnimalTab.PROFILE.ordinal()] = 2;
        iArr2[AnimalTab.RELATIONS.ordinal()] = 3;
        iArr2[AnimalTab.REPORT.ordinal()] = 4;
    }
}
