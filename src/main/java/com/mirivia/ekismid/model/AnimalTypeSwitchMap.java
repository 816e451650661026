/*
 * Maps the ordinal of each Species constant (HORSE, PONEY and DOUBLE_PONEY) to 1, 2 and 3 in one
 * table filled when the class loads.
 */
package com.mirivia.ekismid.model;

import com.mirivia.ekismid.model.AnimalProfileExtended.AnimalProfileFactory.Species;

public final class AnimalTypeSwitchMap {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] iArr = new int[Species.values().length];
        $EnumSwitchMapping$0 = iArr;
        iArr[Species.HORSE.ordinal()] = 1;
        iArr[Species.PONEY.ordinal()] = 2;
        iArr[Species.DOUBLE_PONEY.ordinal()] = 3;
    }
}
