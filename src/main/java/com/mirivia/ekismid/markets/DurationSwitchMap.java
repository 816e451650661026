/*
 * Maps the AdDuration ordinals of DAYS30, DAYS60 and DAYS90 to 1, 2 and 3; DRAFT is not listed and
 * so reads 0.
 */
package com.mirivia.ekismid.markets;

import com.mirivia.ekismid.market.AdDuration;

public final class DurationSwitchMap {
    public static final int[] $SwitchMap$com$apptree$ekismid$model$market$AdDuration;

    static {
        int[] iArr = new int[AdDuration.values().length];
        $SwitchMap$com$apptree$ekismid$model$market$AdDuration = iArr;
        iArr[AdDuration.DAYS30.ordinal()] = 1;
        iArr[AdDuration.DAYS60.ordinal()] = 2;
        iArr[AdDuration.DAYS90.ordinal()] = 3;
    }
}
