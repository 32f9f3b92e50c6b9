/*
 * Pure rules for halving missile ammo and deciding whether a ship qualifies, shared by the
 * projection and tooltip code; the speed and acceleration percentages are only declared here.
 */
package com.melvarix.stardock.missiles;

import com.fs.starfarer.api.combat.WeaponAPI;

/**
 * 导弹备弹减半 —— 纯逻辑核心。
 *
 * <p>备弹不少于 {@value #MIN_AMMO_TO_HALVE} 发的用弹导弹可减半：ammo = (baseAmmo + 1) / 2（奇数向上取整）。
 * 本舰至少有一台用弹导弹、且全部可减半时才算合格。
 */
public final class MissileBoostMath {

    /** 速度加成百分比。 */
    public static final float SPEED_BONUS_PCT = 30f;
    /** 加速度加成百分比。 */
    public static final float ACCEL_BONUS_PCT = 50f;

    /** 可减半所需的最小备弹。 */
    public static final int MIN_AMMO_TO_HALVE = 2;

    private MissileBoostMath() {}

    /** 类型为 MISSILE 且用弹药。 */
    public static boolean isAmmoMissile(WeaponAPI.WeaponType type, boolean usesAmmo) {
        if (type == null) return false;
        return type == WeaponAPI.WeaponType.MISSILE && usesAmmo;
    }

    /**
     * 减半后的备弹：baseAmmo≥2 → (baseAmmo+1)/2（奇数向上取整）；baseAmmo≤1 → 原值。
     */
    public static int halvedAmmo(int baseAmmo) {
        // A base of 1, 0 or a negative value comes back unchanged.
        if (baseAmmo < MIN_AMMO_TO_HALVE) return baseAmmo;
        // Integer division after adding 1 rounds odd counts up: 5 gives 3 and 4 gives 2.
        return (baseAmmo + 1) / 2;
    }

    /** 该备弹数是否可减半（≥2）。 */
    public static boolean canHalve(int baseAmmo) {
        return baseAmmo >= MIN_AMMO_TO_HALVE;
    }

    /**
     * 至少 1 台用弹导弹，且可减半的枚数等于导弹数。
     */
    public static boolean qualifies(int ammoMissileCount, int halvableCount) {
        // A ship with no ammo missiles never qualifies, even though zero equals zero.
        return ammoMissileCount > 0 && halvableCount == ammoMissileCount;
    }
}
