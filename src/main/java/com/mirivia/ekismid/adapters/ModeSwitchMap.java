/*
 * Builds three separate tables with identical contents, each mapping WorkType ordinals to 1 for
 * TRAINING and 2 for CARE, with 0 for any other constant.
 */
package com.mirivia.ekismid.adapters;

import com.mirivia.ekismid.WorkType;

public final class ModeSwitchMap {
    public static final int[] $SwitchMap$com$apptree$ekismid$WorkType;
    public static final int[] $SwitchMap$com$apptree$ekismid$WorkType$;
    public static final int[] $SwitchMap$com$apptree$ekismid$WorkType$$;

    static {
        // Each array is sized from values().length and filled through ordinal() when the class
        // loads, so every index stays valid even if WorkType constants are added or reordered.
        int[] iArr = new int[WorkType.values().length];
        $SwitchMap$com$apptree$ekismid$WorkType = iArr;
        iArr[WorkType.TRAINING.ordinal()] = 1;
        iArr[WorkType.CARE.ordinal()] = 2;

        int[] iArr2 = new int[WorkType.values().length];
        $SwitchMap$com$apptree$ekismid$WorkType$ = iArr2;
        iArr2[WorkType.TRAINING.ordinal()] = 1;
        iArr2[WorkType.CARE.ordinal()] = 2;

        int[] iArr3 = new int[WorkType.values().length];
        $SwitchMap$com$apptree$ekismid$WorkType$$ = iArr3;
        iArr3[WorkType.TRAINING.ordinal()] = 1;
        iArr3[WorkType.CARE.ordinal()] = 2;
    }
}
