/*
 * Works out a weapon's full-ammo base from one place, using two values: a formula value built from
 * the spec capacity and the ship's ammo bonus, and a first-seen value cached per weapon.
 * authoritativeBaseFor picks the bonus through AmmoStat and computes the formula.
 * authoritativeBaseOf then keeps whichever value is valid, or the larger one when both are.
 */
package com.melvarix.stardock.ammo;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/*
 * AmmoAuthority · 武器弹药上限的权威读取（单源）
 *
 *  baseMax = (int)(specMaxAmmo × getBonusMult) + getFlatBonus
 *  再与武器首次读到的弹药上限取较大值。
 */
public final class AmmoAuthority {

    /** 每件武器首次读到的正弹药上限；弱引用键，武器消失后自动释放。 */
    private static final Map<WeaponAPI, Integer> FIRST_READ =
            Collections.synchronizedMap(new WeakHashMap<>());

    private AmmoAuthority() {}

    /**
     * 按加成计算满弹基数：先乘倍率并截断取整，再加固定加成并截断取整。
     * @param specMaxAmmo 武器规格的弹药上限；≤0 返回 0
     * @param ammo 对应的弹药加成；null 时原样返回 specMaxAmmo
     */
    public static int engineBaseOf(int specMaxAmmo, StatBonus ammo) {
        if (specMaxAmmo <= 0) return 0;
        if (ammo == null) return specMaxAmmo;
        try {
            // Truncation happens after the multiplier and again after the flat bonus: a capacity
            // of 10 with ×1.25 and +2 gives 12, then 14.
            int afterMult = (int) (specMaxAmmo * ammo.getBonusMult());
            return (int) (afterMult + ammo.getFlatBonus());
        } catch (Throwable t) {
            // Any failure while reading the bonus falls back to the unmodified spec capacity.
            return specMaxAmmo;
        }
    }

    /**
     * 首次读取武器弹药上限并缓存；读不到时退回武器规格的值。只缓存大于 0 的值。
     * @param weapon 武器；null 返回 0
     */
    public static int firstReadOf(WeaponAPI weapon) {
        if (weapon == null) return 0;
        Integer cached = FIRST_READ.get(weapon);
        if (cached != null) return cached;

        int base = 0;
        try {
            base = weapon.getMaxAmmo();
        } catch (Throwable ignored) {
        }
        // Only a non-positive live reading falls back to the spec value.
        if (base <= 0) {
            try {
                WeaponSpecAPI spec = weapon.getSpec();
                if (spec != null) base = Math.max(base, spec.getMaxAmmo());
            } catch (Throwable ignored) {
            }
        }
        // Non-positive results are not cached, so a weapon that reads 0 is read again on the next
        // call.
        if (base > 0) FIRST_READ.put(weapon, base);
        return base;
    }

    /**
     * 权威底数：公式值与首次读取值中取有效者；两者都有效时取较大值。
     *
     * @param formula engineBaseOf 的返回值
     * @param weapon  武器（firstReadOf 的键）
     */
    public static int authoritativeBaseOf(int formula, WeaponAPI weapon) {
        int captured = firstReadOf(weapon);
        // Example: formula 14 and captured 10 give 14; formula 0 and captured 10 give 10; when
        // both are non-positive, the captured value is returned.
        if (formula <= 0) return captured;
        if (captured <= 0)  return formula;
        return Math.max(formula, captured);
    }

    /**
     * 从武器、规格和舰船属性一步算出权威底数。
     *
     * @param weapon 武器（firstReadOf 的键）
     * @param spec   武器规格；null 时公式值为 0
     * @param stats  舰船属性；用于按武器类型挑选弹药加成
     */
    public static int authoritativeBaseFor(WeaponAPI weapon, WeaponSpecAPI spec, MutableShipStatsAPI stats) {
        int formula = 0;
        if (spec != null) {
            try {
                formula = engineBaseOf(spec.getMaxAmmo(),
                        AmmoStat.forWeapon(spec, stats));
            } catch (Throwable ignored) {
            }
        }
        return authoritativeBaseOf(formula, weapon);
    }
}
