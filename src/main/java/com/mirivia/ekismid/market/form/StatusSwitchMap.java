/*
 * Maps AdDuration ordinals to the numbers 1 to 4 (DAYS30 1, DAYS60 2, DAYS90 3 and DRAFT 4),
 * filled once when the class is loaded.
 */
package com.mirivia.ekismid.market.form;

import com.mirivia.ekismid.market.AdDuration;

public final class StatusSwitchMap {
    public static final int[] $SwitchMap$com$apptree$ekismid$model$market$AdDuration;

    static {
        int[] iArr = new int[AdDuration.values().length];
        $SwitchMap$com$apptree$ekismid$model$market$AdDuration = iArr;
        iArr[AdDuration.DAYS30.ordinal()] = 1;
        iArr[AdDuration.DAYS60.ordinal()] = 2;
        iArr[AdDuration.DAYS90.ordinal()] = 3;
        iArr[AdDuration.DRAFT.ordinal()] = 4;
    }
}
