/*
 * Maps WorkType ordinals to 1 for TRAINING and 2 for CARE; any other WorkType constant reads the
 * int array default 0.
 */
package com.mirivia.ekismid.adapters;

import com.mirivia.ekismid.WorkType;

public final class ModeOrdinalMap {
    public static final int[] $SwitchMap$com$apptree$ekismid$WorkType;

    static {
        int[] iArr = new int[WorkType.values().length];
        $SwitchMap$com$apptree$ekismid$WorkType = iArr;
        iArr[WorkType.TRAINING.ordinal()] = 1;
        iArr[WorkType.CARE.ordinal()] = 2;
    }
}
