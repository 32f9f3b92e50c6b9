/*
 * Target predicates and lookups for fighter AI: layered validity checks, an effective hit radius,
 * bomber detection and mothership resolution. isValidEnemy rules out self, the mothership and
 * same-owner entities, then defers to isTargetUsableIgnoreDistance. That method accepts only live
 * ships that pass isUsableShipTarget and live missiles that have not yet dealt damage.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.loading.WingRole;

final class CombatTargets {
    private CombatTargets() {}

    /**
     * A ship with its shield on uses its shield radius; otherwise the collision radius is used,
     * and null gives 0.
     */
    static float effectRadius(CombatEntityAPI target) {
        if (target == null) return 0f;
        if (target instanceof ShipAPI) {
            ShipAPI ship = (ShipAPI) target;
            if (ship.getShield() != null && ship.getShield().isOn()) {
                return ship.getShieldRadiusEvenIfNoShield();
            }
        }
        return target.getCollisionRadius();
    }

    static boolean isTargetAlive(CombatEntityAPI target) {
        if (target instanceof ShipAPI) {
            ShipAPI ship = (ShipAPI) target;
            return ship.isAlive() && !ship.isHulk();
        }
        // A non-ship counts as alive while its hitpoints are above zero; null is not alive.
        return target != null && target.getHitpoints() > 0f;
    }

    static boolean isUsableShipTarget(ShipAPI enemy) {
        if (enemy == null || enemy.isHulk() || !enemy.isAlive()) return false;
        if (enemy.isFighter() && (enemy.isLanding() || enemy.isFinishedLanding())) return false;
        // A ship whose hull damage-taken multiplier is zero or below cannot be hurt and is
        // rejected; a ship without stats is accepted.
        return enemy.getMutableStats() == null || !(enemy.getMutableStats().getHullDamageTakenMult().getMult() <= 0f);
    }

    static boolean isTargetUsableIgnoreDistance(CombatEntityAPI enemy) {
        if (enemy == null) return false;
        if (!isTargetAlive(enemy)) return false;
        // Entities with collision class NONE are rejected before the type checks; anything that is
        // neither a ship nor a missile is always rejected.
        if (enemy.getCollisionClass() == CollisionClass.NONE) return false;
        if (enemy instanceof ShipAPI) return isUsableShipTarget((ShipAPI) enemy);
        if (enemy instanceof MissileAPI) {
            MissileAPI missile = (MissileAPI) enemy;
            return !missile.didDamage() && missile.getHitpoints() > 0f && !missile.isExpired();
        }
        return false;
    }

    static boolean isValidEnemy(CombatEntityAPI enemy, ShipAPI self, ShipAPI motherShip) {
        if (enemy == null || self == null) return false;
        if (enemy == self || enemy == motherShip) return false;
        if (enemy.getOwner() == self.getOwner()) return false;
        return isTargetUsableIgnoreDistance(enemy);
    }

    static boolean isUsableMotherShip(ShipAPI candidate) {
        return candidate != null && candidate.isAlive() && !candidate.isHulk();
    }

    static boolean isBomber(ShipAPI ship) {
        if (ship == null) return false;
        FighterWingAPI wing = ship.getWing();
        if (wing != null) {
            WingRole role = wing.getRole();
            // An explicit wing role decides, and a non-bomber role returns false without checking
            // the spec. The spec is consulted only when the role is null; without a wing, a
            // case-insensitive match on the hull id decides.
            if (role == WingRole.BOMBER) return true;
            if (role != null) return false;
            return wing.getSpec() != null && wing.getSpec().isBomber();
        }
        String id = ship.getHullSpec() == null ? null : ship.getHullSpec().getHullId();
        if (id == null) return false;
        String lower = id.toLowerCase();
        return lower.contains("bomber") || lower.contains("torpedo");
    }

    static ShipAPI motherShipFromFlags(ShipAPI ship) {
        if (ship == null) return null;
        ShipwideAIFlags flags = ship.getAIFlags();
        if (flags == null) return null;
        Object o = flags.getCustom(ShipwideAIFlags.AIFlags.DRONE_MOTHERSHIP);
        return o instanceof ShipAPI ? (ShipAPI) o : null;
    }

    static ShipAPI motherShip(ShipAPI fighter) {
        if (fighter == null) return null;
        // The wing's source ship is preferred, and the DRONE_MOTHERSHIP flag is the fallback.
        // Either must be alive and not a hulk, otherwise the result is null.
        if (fighter.getWing() != null) {
            ShipAPI source = fighter.getWing().getSourceShip();
            if (isUsableMotherShip(source)) return source;
        }
        ShipAPI fromFlags = motherShipFromFlags(fighter);
        if (isUsableMotherShip(fromFlags)) return fromFlags;
        return null;
    }
}
