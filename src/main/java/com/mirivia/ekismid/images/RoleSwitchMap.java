/*
 * Builds four separate tables, each indexed by WorkType ordinal and each holding TRAINING as 1 and
 * CARE as 2, with 0 for every other constant.
 */
package com.mirivia.ekismid.images;

import com.mirivia.ekismid.WorkType;

public final class RoleSwitchMap {
    /**
     * The fields differ only in how many dollar signs end their names; the four arrays hold equal
     * values but are distinct objects, so a write to one is not seen through the others.
     */
    public static final int[] $SwitchMap$com$apptree$ekismid$WorkType;
    public static final int[] $SwitchMap$com$apptree$ekismid$WorkType$;
    public static final int[] $SwitchMap$com$apptree$ekismid$WorkType$$;
    public static final int[] $SwitchMap$com$apptree$ekismid$WorkType$$$;

    static {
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

        int[] iArr4 = new int[WorkType.values().length];
        $SwitchMap$com$apptree$ekismid$WorkType$$$ = iArr4;
        iArr4[WorkType.TRAINING.ordinal()] = 1;
        iArr4[WorkType.CARE.ordinal()] = 2;
    }
}
