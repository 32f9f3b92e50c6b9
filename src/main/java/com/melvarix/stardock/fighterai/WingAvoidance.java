/*
 * Computes a separation direction for one fighter wing. It sums away-vectors from friendly wings
 * whose formation circles overlap this wing's circle and from nearby enemy ships inside a contact
 * radius. Each vector is weighted by how deep the overlap is, and the sum is normalised. The
 * neighbor and overlap counters are rebuilt on every update(), so read them after calling it.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import java.util.Iterator;

import org.lwjgl.util.vector.Vector2f;

final class WingAvoidance {
    private static final float ENEMY_QUERY_PAD = 400.0f;

    /**
     * Both counters are incremented together, so each equals the number of contributors from the
     * last update().
     */
    private int neighbors;
    private int overlaps;

    void reset() {
        neighbors = 0;
        overlaps = 0;
    }

    // Returns a unit push-away direction from overlapping friendly wings and nearby enemy ships, or null.
    Vector2f update(CombatEngineAPI engine, BattleState state, WingDirector self, ShipAPI ship, CombatEntityAPI target) {
        // Resetting first means the early null returns leave both counters at zero.
        reset();
        if (engine == null || self == null || ship == null) {
            return null;
        }
        Vector2f selfLoc = ship.getLocation();
        if (selfLoc == null) {
            return null;
        }
        // Flooring the radius at 1 keeps base above zero, so the weight division below is always
        // defined.
        float rSelf = Math.max(1.0f, self.collisionRadius());
        int owner = ship.getOwner();
        Vector2f sum = new Vector2f(0.0f, 0.0f);
        if (state != null) {
            // Friendly overlap compares formation centres, falling back to this ship's location
            // when the wing reports no centre.
            Vector2f selfCenter = self.formationCenter();
            if (selfCenter == null) {
                selfCenter = selfLoc;
            }
            for (WingDirector other : state.directors()) {
                if (other == null || other == self || other.owner() != owner) {
                    continue;
                }
                Vector2f center = other.formationCenter();
                float rOther = other.collisionRadius();
                if (center == null || rOther <= 0.0f) {
                    continue;
                }
                float base = rSelf + rOther;
                float d = FighterMotion.distance(selfCenter, center);
                if (d >= base) {
                    continue;
                }
                Vector2f away = EvadeGeometry.unit(EvadeGeometry.sub(selfCenter, center));
                if (away == null) {
                    continue;
                }
                // Weight falls linearly from 1 at coincident centres to 0 at touching edges. For
                // example, radii 50 and 70 give base 120, and at d = 30 the weight is 90/120 =
                // 0.75.
                float w = (base - d) / base;
                sum.x += away.x * w;
                sum.y += away.y * w;
                neighbors++;
                overlaps++;
            }
        }
        // An exception in the enemy pass skips the remaining enemies but keeps everything summed
        // so far, including all friendly pushes.
        try {
            // The grid query radius (wing radius + 400) only bounds the candidates; real contact
            // is decided by enemyContactRadius below.
            Iterator<Object> it = CombatQueries.nearby(engine.getShipGrid(), selfLoc, rSelf + ENEMY_QUERY_PAD);
            while (it != null && it.hasNext()) {
                Object o = it.next();
                if (!(o instanceof ShipAPI)) {
                    continue;
                }
                ShipAPI other = (ShipAPI) o;
                // This skips the ship itself, dead ships, hulks, same-owner ships, variants tagged
                // fx_drone and the current target, so closing on the target adds no push.
                if (other == null || other == ship || !other.isAlive() || other.isHulk() || other.getOwner() == owner
                        || (other.getVariant() != null && other.getVariant().hasTag("fx_drone")) || target == other) {
                    continue;
                }
                Vector2f loc = other.getLocation();
                if (loc == null) {
                    continue;
                }
                float rOther = Math.max(1.0f, other.getCollisionRadius());
                boolean aircraft = other.isFighter() || other.isDrone();
                float base = enemyContactRadius(rSelf, rOther, aircraft);
                float d = FighterMotion.distance(selfLoc, loc);
                if (d >= base) {
                    continue;
                }
                Vector2f away = EvadeGeometry.unit(EvadeGeometry.sub(selfLoc, loc));
                if (away == null) {
                    continue;
                }
                float w = (base - d) / base;
                sum.x += away.x * w;
                sum.y += away.y * w;
                neighbors++;
                overlaps++;
            }
        } catch (Throwable t) {
        }
        return EvadeGeometry.unit(sum);
    }

    int neighbors() {
        return neighbors;
    }

    int overlaps() {
        return overlaps;
    }

    // Aircraft contact includes the wing's own radius; larger ships only count their own.
    static float enemyContactRadius(float wingRadius, float otherRadius, boolean aircraft) {
        // For example, a wing radius of 40 against a fighter of radius 20 gives 60. A non-aircraft
        // ship of radius 150 gives 150 whatever the wing's size, so it pushes only once this
        // ship's location is inside that radius.
        float rOther = Math.max(1.0f, otherRadius);
        return aircraft ? Math.max(1.0f, wingRadius) + rOther : rOther;
    }
}
