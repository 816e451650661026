package com.mirivia.ekismid.model;

public final class PermissionSwitchMap {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Numbers the eight listed AccessLevel values 1 to 8 in the order written here, which need
        // not match declaration order. Unlisted levels read 0.
        int[] iArr = new int[Relation.Companion.AccessLevel.values().length];
        $EnumSwitchMapping$0 = iArr;
        iArr[Relation.Companion.AccessLevel.VISIBILITY.ordinal()] = 1;
        iArr[Relation.Companion.AccessLevel.OWNER.ordinal()] = 2;
        iArr[Relation.Companion.AccessLevel.PROFILE_WRITE.ordinal()] = 3;
        iArr[Relation.Companion.AccessLevel.CARES_READ.ordinal()] = 4;
        iArr[Relation.Companion.AccessLevel.CARES_WRITE.ordinal()] = 5;
        iArr[Relation.Companion.AccessLevel.TRAINING_READ.ordinal()] = 6;
        iArr[Relation.Companion.AccessLevel.TRAINING_WRITE.ordinal()] = 7;
        iArr[Relation.Companion.AccessLevel.ANIMAL_SHARE.ordinal()] = 8;
    }
}
