package com.mirivia.ekismid.model;

public final class LicenseSwitchMap {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // AnimalStatus table: LEGACY 1, UNLOCKED 2, REGULAR 3. Any other constant reads 0.
        int[] iArr = new int[AnimalProfileExtended.AnimalProfileFactory.AnimalStatus.values().length];
        $EnumSwitchMapping$0 = iArr;
        iArr[AnimalProfileExtended.AnimalProfileFactory.AnimalStatus.LEGACY.ordinal()] = 1;
        iArr[AnimalProfileExtended.AnimalProfileFactory.AnimalStatus.UNLOCKED.ordinal()] = 2;
        iArr[AnimalProfileExtended.AnimalProfileFactory.AnimalStatus.REGULAR.ordinal()] = 3;
    }
}
