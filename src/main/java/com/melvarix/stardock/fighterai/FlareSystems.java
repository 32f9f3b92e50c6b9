/*
 * Decides, for three fighter ship systems, whether now is a good moment to switch them on; every
 * method is static and keeps no state between calls. flareReady and canisterFlakReady size their
 * ranges from WeaponFacts.maxWeaponRange plus the ship's collision radius, and both end on
 * CombatQueries.hasIncomingMissile. flareReady also asks shieldCoversDanger, so a healthy raised
 * shield suppresses flares. flareJammerReady instead measures the distance to the nearest enemy,
 * or else the nearest missile, against a band around that target through inFlareJammerBand.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShieldAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.Iterator;

/**
 * 释放系统判定：干扰弹 / 干扰弹发射器 / 罐式高射炮等舰船系统何时可以开启。
 * 任何异常都视为"不开"。
 */
final class FlareSystems {
    private FlareSystems() {
    }

    /**
     * Gates the flare system in three steps. First, a missile within SYSTEM_MISSILE_NEAR_DISTANCE
     * or a low flare stock must exist. Next, a shield that still has flux headroom vetoes it.
     * Last, a missile must lie inside the ship's own danger range. Example: range 600 and radius
     * 20 give a danger range of 620, so with plenty of ammo a missile at 800 passes the first gate
     * but fails the last.
     */
    static boolean flareReady(CombatEngineAPI e, ShipAPI self) {
        try {
            ShipSystemAPI systemApi = self.getSystem();
            float weaponRange = WeaponFacts.maxWeaponRange(self, InterceptorAiTuning.DEFAULT_WEAPON_RANGE);
            // The negated comparison also catches NaN as well as zero or negative ranges,
            // replacing them with the default.
            if (!(weaponRange > 0f)) {
                weaponRange = InterceptorAiTuning.DEFAULT_WEAPON_RANGE;
            }
            float dangerRange = weaponRange + self.getCollisionRadius();
            // Inclusive: with a threshold of 3, three or fewer remaining charges count as low.
            boolean lowAmmo = systemApi.getAmmo() <= InterceptorAiTuning.SYSTEM_FLARE_AMMO_LOW;
            boolean missileNear = CombatQueries.hasIncomingMissile(
                    e, self, InterceptorAiTuning.SYSTEM_MISSILE_NEAR_DISTANCE, 0f);
            // Low ammo alone lets the check go on with no missile near, but the final test below
            // still needs a missile inside the danger range.
            if (!missileNear && !lowAmmo) return false;
            if (shieldCoversDanger(self)) return false;
            return CombatQueries.hasIncomingMissile(e, self, dangerRange, 0f);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Prefers an enemy over a missile as the reference target, both searched within
     * SYSTEM_MISSILE_NEAR_DISTANCE. It pads the target's radius and reports whether this ship sits
     * inside the band around that padded radius.
     */
    static boolean flareJammerReady(CombatEngineAPI e, ShipAPI self) {
        try {
            CombatEntityAPI target = CombatQueries.nearestEnemy(e, self, InterceptorAiTuning.SYSTEM_MISSILE_NEAR_DISTANCE);
            if (target == null) target = CombatQueries.nearestMissile(e, self, InterceptorAiTuning.SYSTEM_MISSILE_NEAR_DISTANCE);
            if (target == null) return false;

            float targetRadius = target.getCollisionRadius() + InterceptorAiTuning.SYSTEM_FLARE_JAMMER_PAD;
            // A ship with its shield on is measured by its shield radius instead of its collision
            // radius, so the band moves with the shield.
            if (target instanceof ShipAPI tShip && tShip.getShield() != null && tShip.getShield().isOn()) {
                targetRadius = tShip.getShieldRadiusEvenIfNoShield() + InterceptorAiTuning.SYSTEM_FLARE_JAMMER_PAD;
            }
            float distance = Misc.getDistance(target.getLocation(), self.getLocation());
            return inFlareJammerBand(distance, targetRadius);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Both bounds are exclusive. Example: collision radius 100 plus the 75 pad gives 175, so the
     * band runs from 125 to 575, and exactly 125 or 575 is rejected.
     */
    static boolean inFlareJammerBand(float distance, float targetRadius) {
        return distance < targetRadius + InterceptorAiTuning.SYSTEM_FLARE_JAMMER_BAND_OUT
               && distance > targetRadius - InterceptorAiTuning.SYSTEM_FLARE_JAMMER_BAND_IN;
    }

    /**
     * Counts live, targetable enemy fighters in two rings. Those inside flak range go to
     * beingAttacked, and those between flak range and the wider alert range go to attacking. It
     * fires when the inner count beats the outer one or exceeds SYSTEM_FLAK_NEAR_COUNT, and
     * otherwise only if a missile is near.
     */
    static boolean canisterFlakReady(CombatEngineAPI e, ShipAPI self) {
        try {
            float weaponRange = WeaponFacts.maxWeaponRange(self, InterceptorAiTuning.DEFAULT_WEAPON_RANGE);
            float keyRangePad =
                    self.getCollisionRadius() * InterceptorAiTuning.SYSTEM_FLAK_KEY_RANGE_PAD_MULT;
            float flakRange = weaponRange + keyRangePad;
            // Example: range 600 and radius 20 give a pad of 15, a flak range of 615 and an alert
            // range of 1537.5.
            float alertRange = flakRange * InterceptorAiTuning.SYSTEM_FLAK_SCAN_MULT;
            int beingAttacked = 0;
            int attacking = 0;
            Iterator<Object> it = CombatQueries.nearby(e.getShipGrid(), self.getLocation(), alertRange);
            while (it != null && it.hasNext()) {
                Object obj = it.next();
                if (!(obj instanceof ShipAPI enemy)) continue;
                if (enemy == self || enemy.isHulk()) continue;
                if (enemy.getOwner() == self.getOwner() || !enemy.isFighter() || !enemy.isTargetable()) {
                    continue;
                }
                float dist = Misc.getDistance(self.getLocation(), enemy.getLocation());
                if (dist < flakRange) {
                    beingAttacked++;
                } else if (dist < alertRange) {
                    attacking++;
                }
            }
            // With no fighters both counts are zero, so only the missile check can trigger. Three
            // close fighters against four farther out do not fire, while four close fighters
            // always do.
            if (beingAttacked > attacking || beingAttacked > InterceptorAiTuning.SYSTEM_FLAK_NEAR_COUNT) return true;
            return CombatQueries.hasIncomingMissile(
                    e, self, InterceptorAiTuning.SYSTEM_MISSILE_NEAR_DISTANCE, 0f);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A missing or lowered shield never covers; an active one covers only while it still has flux
     * room.
     */
    static boolean shieldCoversDanger(ShipAPI self) {
        try {
            ShieldAPI shield = self.getShield();
            if (shield == null || !shield.isOn()) return false;
            // At a flux level of 0.9 or above the shield no longer counts, and the negated form
            // makes a NaN level count as covered.
            return !(self.getFluxLevel() >= InterceptorAiTuning.SHIELD_SAFE_FLUX);
        } catch (Throwable e) {
            return false;
        }
    }
}
