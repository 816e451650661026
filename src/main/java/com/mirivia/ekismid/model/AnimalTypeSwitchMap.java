package com.mirivia.ekismid.model;

public final class AnimalTypeSwitchMap {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Species table: HORSE 1, PONEY 2, DOUBLE_PONEY 3. Any other Species constant reads 0.
        int[] iArr = new int[AnimalProfileExtended.AnimalProfileFactory.Species.values().length];
        $EnumSwitchMapping$0 = iArr;
        iArr[AnimalProfileExtended.AnimalProfileFactory.Species.HORSE.ordinal()] = 1;
        iArr[AnimalProfileExtended.AnimalProfileFactory.Species.PONEY.ordinal()] = 2;
        iArr[AnimalProfileExtended.AnimalProfileFactory.Species.DOUBLE_PONEY.ordinal()] = 3;
    }
}
