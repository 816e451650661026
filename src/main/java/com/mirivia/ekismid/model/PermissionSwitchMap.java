/*
 * Maps each UserAnimalsAccess.Companion.AccessLevel ordinal to a number from 1 to 8; the numbers
 * follow the order of the assignments below, while the ordinal only picks the slot.
 */
package com.mirivia.ekismid.model;

import com.mirivia.ekismid.model.UserAnimalsAccess.Companion.AccessLevel;

public final class PermissionSwitchMap {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // For example, CARES_WRITE is stored as 5 at index CARES_WRITE.ordinal(), whatever
        // position that constant holds in the enum.
        int[] iArr = new int[AccessLevel.values().length];
        $EnumSwitchMapping$0 = iArr;
        iArr[AccessLevel.VISIBILITY.ordinal()] = 1;
        iArr[AccessLevel.OWNER.ordinal()] = 2;
        iArr[AccessLevel.PROFILE_WRITE.ordinal()] = 3;
        iArr[AccessLevel.CARES_READ.ordinal()] = 4;
        iArr[AccessLevel.CARES_WRITE.ordinal()] = 5;
        iArr[AccessLevel.TRAINING_READ.ordinal()] = 6;
        iArr[AccessLevel.TRAINING_WRITE.ordinal()] = 7;
        iArr[AccessLevel.ANIMAL_SHARE.ordinal()] = 8;
    }
}
