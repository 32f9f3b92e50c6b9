/*
 * Chooses which of the ship's three ammo bonuses applies to a weapon spec, based on the spec's
 * weapon type.
 */
package com.melvarix.stardock.ammo;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

/*
 * AmmoStat · 按武器类型挑选弹药加成（弹道 / 能量 / 其余按导弹）
 */
public final class AmmoStat {

    private AmmoStat() {
    }

    /**
     * 按武器类型取对应的弹药加成。
     * @param spec  武器规格；null 或读类型失败时按导弹处理
     * @param stats 舰船属性；null 返回 null
     */
    public static StatBonus forWeapon(WeaponSpecAPI spec, MutableShipStatsAPI stats) {
        // Without stats there is no bonus to choose, and engineBaseOf then returns the spec
        // capacity unchanged.
        if (stats == null) {
            return null;
        }
        WeaponAPI.WeaponType type = null;
        // A null spec or a failed type read leaves type null; it matches neither check below and
        // so gets the missile bonus.
        try {
            type = spec != null ? spec.getType() : null;
        } catch (Throwable ignored) {
            // 读类型失败时落到缺省分支
        }
        if (type == WeaponAPI.WeaponType.BALLISTIC) {
            return stats.getBallisticAmmoBonus();
        }
        if (type == WeaponAPI.WeaponType.ENERGY) {
            return stats.getEnergyAmmoBonus();
        }
        // 其余类型（含导弹）取导弹弹药加成
        return stats.getMissileAmmoBonus();
    }
}
