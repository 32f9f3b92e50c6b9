/*
 * Pure helpers for the empty-weapon-slot bonus. A slot counts only if it is an ordinary weapon
 * mount with no weapon in it, and the counted large, medium and small empty slots are turned into
 * points by a weighted sum.
 */
package com.melvarix.stardock.emptyslots;

import com.fs.starfarer.api.combat.WeaponAPI;

/**
 * 空武器槽加点的核心算法——纯函数。
 */
public final class IdleMountsMath {

    /** 空武器槽按口径折合的点数——大、中、小各记 8 / 4 / 2 点。
     *  {@link #bonusFor} 只读这三常量做乘加。 */
    public static final int WEIGHT_LARGE = 8;
    public static final int WEIGHT_MEDIUM = 4;
    public static final int WEIGHT_SMALL = 2;

    private IdleMountsMath() {}

    /** 按口径取权重；非三口径返回 0。 */
    public static int weightOf(WeaponAPI.WeaponSize size) {
        if (size == WeaponAPI.WeaponSize.LARGE) return WEIGHT_LARGE;
        if (size == WeaponAPI.WeaponSize.MEDIUM) return WEIGHT_MEDIUM;
        if (size == WeaponAPI.WeaponSize.SMALL) return WEIGHT_SMALL;
        return 0;
    }

    /**
     * 按槽的装饰/系统/内置属性与类型判定是否计入加点。只算普通武器槽。
     */
    public static boolean isCountableSlot(boolean isDecorative, boolean isSystemSlot,
                                         boolean isBuiltIn, WeaponAPI.WeaponType type) {
        // 装饰位 / 系统位 / 内置件不计入
        if (isDecorative || isSystemSlot || isBuiltIn) return false;
        // A null type is rejected here, before the switch, where switching on a null enum would
        // throw.
        if (type == null) return false;
        // Every type not named in the cases below counts as a normal weapon mount.
        switch (type) {
            case LAUNCH_BAY:
            case SYSTEM:
            case DECORATIVE:
            case STATION_MODULE:
            case BUILT_IN:
                return false;
            default:
                return true;
        }
    }

    /**
     * 从三档空槽数算额外点数：{@code max(0,l)*WEIGHT_LARGE + max(0,m)*WEIGHT_MEDIUM + max(0,s)*WEIGHT_SMALL}。
     * 负数按 0 计。
     */
    public static int bonusFor(int l, int m, int s) {
        // Example: 1 large, 2 medium and -3 small gives 1*8 + 2*4 + 0*2 = 16 points.
        return Math.max(0, l) * WEIGHT_LARGE + Math.max(0, m) * WEIGHT_MEDIUM + Math.max(0, s) * WEIGHT_SMALL;
    }

    /**
     * 给定 weaponId 是否视为空槽：null 或仅含空白即为空槽。
     */
    public static boolean isEmptySlot(String weaponId) {
        // A whitespace-only id such as "  " counts as empty, the same as null.
        return weaponId == null || weaponId.trim().isEmpty();
    }
}
