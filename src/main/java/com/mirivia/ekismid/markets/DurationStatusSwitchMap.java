/*
 * Builds three tables when the class loads, one for PublicationPeriod and two for AdDuration, each
 * turning a constant's ordinal into a small number from 1 upward.
 */
package com.mirivia.ekismid.markets;

import com.mirivia.ekismid.PublicationPeriod;
import com.mirivia.ekismid.market.AdDuration;

public final class DurationStatusSwitchMap {
    public static final int[] $SwitchMap$com$apptree$ekismid$PublicationPeriod;
    public static final int[] $SwitchMap$com$apptree$ekismid$model$market$AdDuration;
    public static final int[] $SwitchMap$com$apptree$ekismid$model$market$AdDuration$;

    static {
        int[] iArr = new int[PublicationPeriod.values().length];
        $SwitchMap$com$apptree$ekismid$PublicationPeriod = iArr;
        iArr[PublicationPeriod.DAYS30.ordinal()] = 1;
        iArr[PublicationPeriod.DAYS60.ordinal()] = 2;
        iArr[PublicationPeriod.DAYS90.ordinal()] = 3;

        int[] iArr2 = new int[AdDuration.values().length];
        $SwitchMap$com$apptree$ekismid$model$market$AdDuration = iArr2;
        iArr2[AdDuration.DAYS30.ordinal()] = 1;
        iArr2[AdDuration.DAYS60.ordinal()] = 2;
        iArr2[AdDuration.DAYS90.ordinal()] = 3;

        // The third table lists only DRAFT, as 1, so DAYS30, DAYS60 and DAYS90 all read 0 here,
        // whereas the second table gives them 1 to 3 and leaves DRAFT at 0.
        int[] iArr3 = new int[AdDuration.values().length];
        $SwitchMap$com$apptree$ekismid$model$market$AdDuration$ = iArr3;
        iArr3[AdDuration.DRAFT.ordinal()] = 1;
    }
}
