/*
 * Spatial queries around a ship over the engine's ship and missile collision grids: nearest enemy,
 * nearest missile, whether a hostile missile is closing, the direction to the nearest closing
 * threat, and fog-of-war visibility. Each grid query goes through nearby, which returns a square
 * of candidates, so the callers filter again by exact distance or by a best-distance cutoff.
 * Exceptions inside the scans are swallowed, and the method returns its "nothing found" value
 * (null or false), or, for visibleTarget, the target itself.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.CollisionGridAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.FogOfWarAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.Iterator;

import org.lwjgl.util.vector.Vector2f;

final class CombatQueries {
    private CombatQueries() {}

    /**
     * Asks for a square of side 2*radius around loc, which can include objects in the corners
     * beyond radius. Null grid or location gives null, which every caller's loop treats as empty;
     * a negative radius becomes zero width.
     */
    static Iterator<Object> nearby(CollisionGridAPI grid, Vector2f loc, float radius) {
        if (grid == null || loc == null) return null;
        float width = Math.max(0f, radius) * 2f;
        return grid.getCheckIterator(loc, width, width);
    }

    /**
     * Returns null for non-ship targets. Visibility is checked against the fog of the ship's
     * original owner, not its current owner. With no fog object, or if the check throws, the
     * target counts as visible.
     */
    static ShipAPI visibleTarget(CombatEngineAPI engine, ShipAPI ship, CombatEntityAPI target) {
        if (!(target instanceof ShipAPI)) return null;
        ShipAPI t = (ShipAPI) target;
        try {
            FogOfWarAPI fog = engine.getFogOfWar(ship.getOriginalOwner());
            if (fog == null || fog.isVisible(t)) return t;
            return null;
        } catch (Throwable ignored) {
        }
        return t;
    }

    static CombatEntityAPI nearestEnemy(CombatEngineAPI engine, ShipAPI ship, float radius) {
        CombatEntityAPI best = null;
        // Starting bestD at radius turns it into the range cutoff: only ships strictly closer than
        // radius can win, and on equal distance the first one found is kept.
        float bestD = radius;
        try {
            if (engine.getShipGrid() == null) return null;
            Iterator<Object> it = nearby(engine.getShipGrid(), ship.getLocation(), radius);
            while (it != null && it.hasNext()) {
                Object o = it.next();
                if (!(o instanceof ShipAPI)) continue;
                ShipAPI other = (ShipAPI) o;
                if (other == ship) continue;
                // Hulks, same-owner ships and untargetable ships are skipped.
                if (other.isHulk() || other.getOwner() == ship.getOwner() || !other.isTargetable()) continue;
                float d = Misc.getDistance(ship.getLocation(), other.getLocation());
                if (d < bestD) {
                    bestD = d;
                    best = other;
                }
            }
        } catch (Throwable ignored) {
        }
        return best;
    }

    static CombatEntityAPI nearestMissile(CombatEngineAPI engine, ShipAPI ship, float radius) {
        CombatEntityAPI best = null;
        float bestD = radius;
        try {
            if (engine.getMissileGrid() == null) return null;
            Iterator<Object> it = nearby(engine.getMissileGrid(), ship.getLocation(), radius);
            while (it != null && it.hasNext()) {
                Object o = it.next();
                if (!(o instanceof MissileAPI)) continue;
                MissileAPI m = (MissileAPI) o;
                // Friendly, expired and fading missiles are skipped.
                if (m.getOwner() == ship.getOwner() || m.isExpired() || m.isFading()) continue;
                float d = Misc.getDistance(ship.getLocation(), m.getLocation());
                if (d < bestD) {
                    bestD = d;
                    best = m;
                }
            }
        } catch (Throwable ignored) {
        }
        return best;
    }

    /**
     * True as soon as any live hostile missile within radius approaches faster than minClosing
     * along the line toward the ship. Example: the ship is still at the origin and a missile at
     * (300,0) moves at (-400,0); toMe normalises to (-1,0), so the closing speed is 400, and with
     * minClosing 100 the method returns true.
     */
    static boolean hasIncomingMissile(CombatEngineAPI engine, ShipAPI ship, float radius, float minClosing) {
        try {
            if (engine.getMissileGrid() == null) return false;
            Vector2f self = ship.getLocation();
            Vector2f selfVel = ship.getVelocity();
            Iterator<Object> it = nearby(engine.getMissileGrid(), self, radius);
            while (it != null && it.hasNext()) {
                Object o = it.next();
                if (!(o instanceof MissileAPI)) continue;
                MissileAPI m = (MissileAPI) o;
                if (m.getOwner() == ship.getOwner() || m.didDamage() || m.isExpired() || m.isFading()) continue;
                Vector2f toMe = Vector2f.sub(self, m.getLocation(), new Vector2f());
                float d = toMe.length();
                // The distance is checked again because grid corners reach past radius; under 1
                // unit is skipped so the division below stays well defined.
                if (d > radius || d < 1f) continue;
                toMe.scale(1f / d);
                // With no ship velocity, the missile's own velocity stands in for the relative
                // velocity.
                Vector2f rel = selfVel == null ? m.getVelocity() : Vector2f.sub(m.getVelocity(), selfVel, new Vector2f());
                if (rel != null && Vector2f.dot(rel, toMe) > minClosing) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Returns the unit direction from the ship toward the nearest hostile missile that is closing
     * at any positive speed within a fixed 700 units, or null if there is none.
     */
    static Vector2f missileDangerDir(CombatEngineAPI engine, ShipAPI ship) {
        Vector2f self = ship.getLocation();
        Vector2f selfVel = ship.getVelocity();
        if (self == null || engine.getMissileGrid() == null) return null;
        Vector2f best = null;
        float bestD = Float.MAX_VALUE;
        try {
            float radius = 700f;
            Iterator<Object> it = nearby(engine.getMissileGrid(), self, radius);
            while (it != null && it.hasNext()) {
                Object o = it.next();
                if (!(o instanceof MissileAPI)) continue;
                MissileAPI m = (MissileAPI) o;
                if (m.getOwner() == ship.getOwner() || m.didDamage() || m.isExpired() || m.isFading()) continue;
                Vector2f loc = m.getLocation();
                if (loc == null) continue;
                Vector2f toMe = Vector2f.sub(self, loc, new Vector2f());
                float d = toMe.length();
                if (d < 1f || d > radius) continue;
                toMe.scale(1f / d);
                Vector2f rel = selfVel == null ? m.getVelocity() : Vector2f.sub(m.getVelocity(), selfVel, new Vector2f());
                // A zero or negative closing speed means the missile is passing or receding, so it
                // is ignored.
                if (rel == null || Vector2f.dot(rel, toMe) <= 0f) continue;
                if (d < bestD) {
                    bestD = d;
                    best = EvadeGeometry.unit(Vector2f.sub(loc, self, new Vector2f()));
                }
            }
        } catch (Throwable ignored) {
        }
        return best;
    }

    /**
     * Finds the nearest ship or missile, of any owner, whose collision circle plus
     * SYSTEM_COLLISION_MARGIN already reaches this ship and which is moving toward it, and returns
     * the unit direction to it. Ships and missiles are scanned in separate try blocks, so a
     * failure in one scan does not skip the other, and the shared bestD makes the nearest across
     * both win.
     */
    static Vector2f collisionDangerDir(CombatEngineAPI engine, ShipAPI ship) {
        Vector2f self = ship.getLocation();
        Vector2f selfVel = ship.getVelocity();
        if (self == null) return null;
        float rSelf = Math.max(1f, ship.getCollisionRadius());
        Vector2f best = null;
        float bestD = Float.MAX_VALUE;
        try {
            if (engine.getShipGrid() != null) {
                Iterator<Object> it = nearby(engine.getShipGrid(), self, 700f);
                while (it != null && it.hasNext()) {
                    Object o = it.next();
                    if (!(o instanceof ShipAPI)) continue;
                    ShipAPI other = (ShipAPI) o;
                    // Allied ships count too; only this ship, hulks and dead ships are excluded.
                    if (other == ship || other.isHulk() || !other.isAlive()) continue;
                    Vector2f loc = other.getLocation();
                    if (loc == null) continue;
                    float d = Misc.getDistance(self, loc);
                    float sum = rSelf + Math.max(1f, other.getCollisionRadius()) + InterceptorAiTuning.SYSTEM_COLLISION_MARGIN;
                    // Example: rSelf 20 and other radius 50 give a reach of 70 plus the margin;
                    // anything farther is not yet a collision threat.
                    if (d < 1f || d > sum) continue;
                    Vector2f toOther = EvadeGeometry.unit(Vector2f.sub(loc, self, new Vector2f()));
                    Vector2f otherVel = other.getVelocity();
                    // If either velocity is missing the ship is skipped, whereas missiles below
                    // fall back to their own velocity.
                    Vector2f rel = selfVel == null || otherVel == null ? null : Vector2f.sub(otherVel, selfVel, new Vector2f());
                    // rel points along toOther when the other is moving away, so only a negative
                    // dot (approaching) is kept.
                    if (toOther == null || rel == null || Vector2f.dot(rel, toOther) >= 0f) continue;
                    if (d < bestD) {
                        bestD = d;
                        best = toOther;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            if (engine.getMissileGrid() != null) {
                Iterator<Object> it = nearby(engine.getMissileGrid(), self, 700f);
                while (it != null && it.hasNext()) {
                    Object o = it.next();
                    if (!(o instanceof MissileAPI)) continue;
                    MissileAPI m = (MissileAPI) o;
                    // No owner filter here, so friendly missiles are collision threats as well.
                    if (m.didDamage() || m.isExpired() || m.isFading()) continue;
                    Vector2f loc = m.getLocation();
                    if (loc == null) continue;
                    float d = Misc.getDistance(self, loc);
                    float sum = rSelf + Math.max(1f, m.getCollisionRadius()) + InterceptorAiTuning.SYSTEM_COLLISION_MARGIN;
                    if (d < 1f || d > sum) continue;
                    Vector2f toOther = EvadeGeometry.unit(Vector2f.sub(loc, self, new Vector2f()));
                    Vector2f rel = selfVel == null ? m.getVelocity() : Vector2f.sub(m.getVelocity(), selfVel, new Vector2f());
                    if (toOther == null || rel == null || Vector2f.dot(rel, toOther) >= 0f) continue;
                    if (d < bestD) {
                        bestD = d;
                        best = toOther;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return best;
    }
}
