/*
 * Maps AnimalStatus ordinals to 1 for LEGACY, 2 for UNLOCKED and 3 for REGULAR; any unlisted
 * status keeps the default 0.
 */
package com.mirivia.ekismid.model;

import com.mirivia.ekismid.model.AnimalProfileExtended.AnimalProfileFactory.AnimalStatus;

public final class LicenseSwitchMap {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] iArr = new int[AnimalStatus.values().length];
        $EnumSwitchMapping$0 = iArr;
        iArr[AnimalStatus.LEGACY.ordinal()] = 1;
        iArr[AnimalStatus.UNLOCKED.ordinal()] = 2;
        iArr[AnimalStatus.REGULAR.ordinal()] = 3;
    }
}
