/*
 * Decides whether one damage event may count toward a ship's charge. attackerOf turns the
 * listener's damage source into a ship, and isChargeable then applies its filters in order, null
 * checks first, so each later check can rely on the earlier ones.
 */
package com.melvarix.stardock.superburst;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.melvarix.stardock.core.HullModIds;

/**
 * 伤害监听的纯逻辑：判定"这次伤害要不要算进蓄能"。
 * {@link ChargeDamageRecorder} 只管调用。
 */
public final class ChargeDamageRules {

    private ChargeDamageRules() {}

    /** 从伤害来源解析出攻击舰：弹丸取 {@code getSource()}，舰船本身即攻击者，其余返回 null。 */
    public static ShipAPI attackerOf(Object damageSource) {
        if (damageSource instanceof ShipAPI) return (ShipAPI) damageSource;
        if (damageSource instanceof DamagingProjectileAPI) {
            // A projectile whose source is null yields null here, which isChargeable then rejects.
            return ((DamagingProjectileAPI) damageSource).getSource();
        }
        return null;
    }

    /**
     * 这次伤害是否计入该攻击舰的蓄能。
     * <p>
     * 过滤：参数为空、攻击舰没挂本装备、目标非舰船、自伤、攻击舰已死、DPS 伤害、
     * 目标已死、友军（同 owner）。护盾吃的伤害照算。
     */
    public static boolean isChargeable(ShipAPI attacker,
                                       CombatEntityAPI target,
                                       ApplyDamageResultAPI result) {
        if (attacker == null || target == null || result == null) return false;
        if (!hasOurHullmod(attacker)) return false;
        if (!(target instanceof ShipAPI)) return false;
        if (attacker == target) return false;
        if (!attacker.isAlive()) return false;
        // Results flagged as DPS are dropped here, before the victim is examined.
        if (result.isDps()) return false;
        // This cast relies on the instanceof check above having passed.
        ShipAPI victim = (ShipAPI) target;
        if (!victim.isAlive()) return false;
        // Equal owner values mean the same side, so damage dealt to allies never charges.
        if (victim.getOwner() == attacker.getOwner()) return false;
        return true;
    }

    private static boolean hasOurHullmod(ShipAPI ship) {
        // The id matches TimeDilationStats.SHIP_KEY. A variant without it never charges.
        return ship.getVariant() != null
                && ship.getVariant().hasHullMod(HullModIds.SUPER_MANEUVER);
    }
}
