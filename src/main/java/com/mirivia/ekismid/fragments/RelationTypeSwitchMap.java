/*
 * Builds two tables with identical contents, indexed by the ordinal of
 * AnimalProfileFragment.Companion.DisplayType, giving MAIN 1 and RELATION 2; any constant not
 * listed reads 0.
 */
package com.mirivia.ekismid.fragments;

import com.mirivia.ekismid.fragments.AnimalProfileFragment.Companion.DisplayType;

public final class RelationTypeSwitchMap {
    public static final int[] $SwitchMap$com$apptree$ekismid$ui$fragments$AnimalProfileFragment$Companion$DisplayType;
    public static final int[] $SwitchMap$com$apptree$ekismid$ui$fragments$AnimalProfileFragment$Companion$DisplayType$;

    static {
        int[] iArr = new int[DisplayType.values().length];
        $SwitchMap$com$apptree$ekismid$ui$fragments$AnimalProfileFragment$Companion$DisplayType = iArr;
        iArr[DisplayType.MAIN.ordinal()] = 1;
        iArr[DisplayType.RELATION.ordinal()] = 2;

        // This array is a separate object from the one above, so writing into one never changes
        // what the other returns.
        int[] iArr2 = new int[DisplayType.values().length];
        $SwitchMap$com$apptree$ekismid$ui$fragments$AnimalProfileFragment$Companion$DisplayType$ = iArr2;
        iArr2[DisplayType.MAIN.ordinal()] = 1;
        iArr2[DisplayType.RELATION.ordinal()] = 2;
    }
}
