/*
 * Picks and caches targets for the fighters of a carrier wing, and supplies geometry helpers for
 * approaching and circling a target. An instance holds the current air or guard target with a
 * reselection timer, plus a separately throttled fallback attack ship; advance takes elapsed time
 * and fallback takes the current time, and both are meant to be called repeatedly. Candidates come
 * from spatial grid queries and are filtered by ownership, validity, range from an anchor and hull
 * occlusion. They are scored by negative distance, with a sticky bonus for the previous pick.
 * Static helpers derive the mothership's attack target, which may write a new target back onto the
 * mothership, and choose approach and orbit points by sampling a danger field over formation
 * slots.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.util.Iterator;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

/**
 * Stateful fighter target selection.
 */
final class WingTargeting {
    /**
     * AIR limits ship candidates to fighters and drones and scores by distance from the fighter;
     * GUARD accepts any ship and scores by distance from the guard anchor. Changing the kind
     * between calls to advance discards the cached target.
     */
    enum Kind { AIR, GUARD }

    /**
     * Bonus given to the previous pick in every selection loop, so a rival must be more than 160
     * closer to replace it; e.g. previous at 500 scores -340, a rival at 400 scores -400 and
     * loses, a rival at 330 wins.
     */
    static final float TARGET_STICKY_METERS = 160f;
    static final int SOURCE_NONE = 0;
    static final int SOURCE_DESIGNATED = 1;
    static final int SOURCE_FALLBACK = 2;
    static final boolean FALLBACK_FOR_MANUAL = true;

    /**
     * Result of the last selection, returned by advance until the interval passes or it stops
     * being usable.
     */
    private CombatEntityAPI target;
    /**
     * Kind used for the cached target; null until the first advance.
     */
    private Kind kind;
    /**
     * Time accumulated since the last selection, compared against the interval in advance.
     */
    private float timer;
    /**
     * Fallback attack ship, kept apart from the main target and revalidated on each fallback call.
     */
    private ShipAPI fallbackTarget;
    /**
     * Time at which fallback may next scan the grid; -1 lets the first call scan at once.
     */
    private float fallbackScanAt = -1f;

    /**
     * Returns the instance to its initial state, fallback fields included.
     */
    void reset() {
        target = null;
        kind = null;
        timer = 0f;
        fallbackTarget = null;
        fallbackScanAt = -1f;
    }

    /**
     * Drops only the fallback pick and lets the next fallback call scan immediately; the main
     * target and timer stay.
     */
    void clearFallback() {
        fallbackTarget = null;
        fallbackScanAt = -1f;
    }

    CombatEntityAPI target() {
        return target;
    }

    /**
     * Adds dt to the timer and returns the cached target while it is still usable and the interval
     * has not elapsed; otherwise reselects, passing the old target as the preferred candidate, and
     * restarts the timer. Passing force, or a kind different from the last call, always reselects.
     */
    CombatEntityAPI advance(CombatEngineAPI engine, ShipAPI reference, ShipAPI motherShip,
                            ShipAPI guardAnchor, Vector2f anchorPoint, float range, Kind kind,
                            float interval, float dt, boolean force) {
        if (kind != this.kind) {
            // Resetting clears the old target, so it gets no sticky bonus under the new kind, and
            // forcing guarantees a fresh search on this call.
            reset();
            this.kind = kind;
            force = true;
        }
        timer += dt;
        // The usable test runs on every call, so a target that dies, changes side or leaves range
        // is dropped before the interval ends.
        if (!force && target != null
                && usable(target, reference, motherShip, anchorPoint, range, kind)
                && timer < interval) {
            return target;
        }
        target = select(engine, reference, motherShip, guardAnchor, anchorPoint, range, kind, target);
        timer = 0f;
        return target;
    }

    /**
     * Checks a cached target without rescanning: engine usability ignoring distance, the AIR
     * restriction for ships, not the fighter or its mothership, a different owner, and within
     * range of anchorPoint or of the fighter when there is no anchor. Missiles skip the kind test
     * because only ships are checked against it.
     */
    private static boolean usable(CombatEntityAPI t, ShipAPI reference, ShipAPI motherShip,
                                  Vector2f anchorPoint, float range, Kind kind) {
        if (!CombatTargets.isTargetUsableIgnoreDistance(t)) return false;
        if (t instanceof ShipAPI && !matchesKind((ShipAPI) t, kind)) return false;
        if (reference == null) return false;
        if (t == reference || t == motherShip) return false;
        if (t.getOwner() == reference.getOwner()) return false;
        Vector2f point = anchorPoint == null ? reference.getLocation() : anchorPoint;
        if (point == null || t.getLocation() == null) return false;
        // Range is floored at 1; the slack term is added only when kind is neither AIR nor GUARD.
        float limit = Math.max(1f, range) + (kind != Kind.AIR && kind != Kind.GUARD ? InterceptorAiTuning.ENGAGE_RANGE_SLACK : 0f);
        return FighterMotion.distanceSq(point, t.getLocation()) <= limit * limit;
    }

    /**
     * Returns an enemy non-fighter ship within range of both the anchor and the mothership,
     * scanning at most once per ATTACK_FALLBACK_RESCAN of now. Between scans it returns the cached
     * ship, or null if the last scan found nothing. Missing inputs or a non-positive range clear
     * the fallback state.
     */
    ShipAPI fallback(CombatEngineAPI engine, ShipAPI reference, ShipAPI motherShip, Vector2f anchorPoint,
                     float range, float now) {
        if (engine == null || reference == null || motherShip == null
                || anchorPoint == null || range <= 0f) {
            clearFallback();
            return null;
        }
        // A cached ship that no longer qualifies is dropped and the scan time cleared, so this
        // same call rescans instead of waiting out the interval.
        if (fallbackTarget != null
                && !fallbackUsable(fallbackTarget, reference, motherShip, anchorPoint, range)) {
            fallbackTarget = null;
            fallbackScanAt = -1f;
        }
        if (fallbackTarget != null && now < fallbackScanAt) return fallbackTarget;
        // The last scan found nothing and the rescan time has not come: stay empty rather than
        // query the grid on every call.
        if (now < fallbackScanAt) return null;
        // The next scan time is set before scanning, so an empty result also waits a full interval
        // before the next attempt.
        fallbackScanAt = now + InterceptorAiTuning.ATTACK_FALLBACK_RESCAN;
        fallbackTarget = selectFallback(engine, reference, motherShip, anchorPoint, range, fallbackTarget);
        return fallbackTarget;
    }

    /**
     * Needs a mothership; under manual control fallback is allowed only while the mothership has
     * no ship target, and otherwise always.
     */
    static boolean allowsFallback(boolean playerManual, ShipAPI motherShip) {
        if (motherShip == null) return false;
        return !playerManual || motherShip.getShipTarget() == null;
    }

    /**
     * Larger of candidate and current, with current floored at 0; e.g. current -5 with candidate
     * -2 gives 0, and candidate 300 gives 300.
     */
    static float maxRange(float current, float candidate) {
        float max = Math.max(0f, current);
        return candidate > max ? candidate : max;
    }

    /**
     * Applies the same tests as selectFallback, to revalidate the cached fallback ship.
     */
    private static boolean fallbackUsable(ShipAPI t, ShipAPI reference, ShipAPI motherShip,
                                          Vector2f anchor, float range) {
        if (!isAttackShip(t, reference, motherShip)) return false;
        if (!within(anchor, t.getLocation(), range)) return false;
        Vector2f motherLoc = motherShip.getLocation();
        return motherLoc != null && within(motherLoc, t.getLocation(), range);
    }

    /**
     * Picks the qualifying ship nearest to the anchor, with the sticky bonus for preferred. Any
     * exception ends the scan and returns the best ship found up to that point.
     */
    private static ShipAPI selectFallback(CombatEngineAPI engine, ShipAPI reference,
                                          ShipAPI motherShip, Vector2f anchor, float range,
                                          ShipAPI preferred) {
        ShipAPI best = null;
        float bestScore = Float.NEGATIVE_INFINITY;
        try {
            Iterator<Object> it = CombatQueries.nearby(engine.getShipGrid(), anchor, range);
            while (it != null && it.hasNext()) {
                Object o = it.next();
                if (!(o instanceof ShipAPI enemy)) continue;
                if (!isAttackShip(enemy, reference, motherShip)) continue;
                if (!within(anchor, enemy.getLocation(), range)) continue;
                Vector2f motherLoc = motherShip.getLocation();
                if (motherLoc == null || !within(motherLoc, enemy.getLocation(), range)) continue;
                float score = -FighterMotion.distance(anchor, enemy.getLocation());
                if (enemy == preferred) score += TARGET_STICKY_METERS;
                if (score > bestScore) {
                    bestScore = score;
                    best = enemy;
                }
            }
        } catch (Throwable ignored) {}
        return best;
    }

    /**
     * GUARD first scans ships of every kind; AIR and GUARD then scan fighters and drones; missiles
     * are considered only when no ship was picked. Each candidate must be a valid enemy, not
     * hidden behind an enemy hull, and within range of the anchor. The grid is queried with the
     * wider TARGET_SEARCH_RANGE_MULT radius, but the within test still applies the plain range.
     * The highest score wins, and ties keep the earlier candidate because the comparison is
     * strict.
     */
    private static CombatEntityAPI select(CombatEngineAPI engine, ShipAPI reference,
                                          ShipAPI motherShip, ShipAPI guardAnchor,
                                          Vector2f anchorPoint, float range, Kind kind,
                                          CombatEntityAPI preferred) {
        if (engine == null || reference == null) return null;
        Vector2f anchor = anchorPoint == null ? reference.getLocation() : anchorPoint;
        if (anchor == null) return null;
        float searchRange = Math.max(1f, range) * InterceptorAiTuning.TARGET_SEARCH_RANGE_MULT;
        CombatEntityAPI best = null;
        float bestScore = Float.NEGATIVE_INFINITY;

        if (kind == Kind.GUARD) {
            Iterator<Object> it = null;
            // A failed grid query leaves the iterator null, so this pass adds nothing and
            // selection moves on to the next pass.
            try { it = CombatQueries.nearby(engine.getShipGrid(), anchor, searchRange); } catch (Throwable ignored) {}
            while (it != null && it.hasNext()) {
                Object o = it.next();
                if (!(o instanceof ShipAPI enemy)) continue;
                if (!matchesKind(enemy, kind)
                        || !CombatTargets.isValidEnemy(enemy, reference, motherShip)
                        || blockedByEnemyHull(engine, reference, enemy)) continue;
                if (!within(anchor, enemy.getLocation(), range)) continue;
                float score = scoreGuard(reference, guardAnchor, enemy, range);
                if (enemy == preferred) score += TARGET_STICKY_METERS;
                if (score > bestScore) {
                    bestScore = score;
                    best = enemy;
                }
            }
        }

        // For GUARD this pass rescores fighters and drones already seen above; best and bestScore
        // carry over, so the earlier pick is replaced only by a strictly higher score.
        if (kind == Kind.AIR || kind == Kind.GUARD) {
            Iterator<Object> it = null;
            try { it = CombatQueries.nearby(engine.getShipGrid(), anchor, searchRange); } catch (Throwable ignored) {}
            while (it != null && it.hasNext()) {
                Object o = it.next();
                if (!(o instanceof ShipAPI enemy)) continue;
                if ((!enemy.isFighter() && !enemy.isDrone())
                        || !CombatTargets.isValidEnemy(enemy, reference, motherShip)
                        || blockedByEnemyHull(engine, reference, enemy)) continue;
                if (!within(anchor, enemy.getLocation(), range)) continue;
                float score = kind == Kind.AIR ? scoreAir(reference, anchor, enemy, range)
                        : scoreGuard(reference, guardAnchor, enemy, range);
                if (enemy == preferred) score += TARGET_STICKY_METERS;
                if (score > bestScore) {
                    bestScore = score;
                    best = enemy;
                }
            }
            // Missiles are a last resort: any ship found above suppresses the missile scan.
            if (best == null) {
                Iterator<Object> itm = null;
                try { itm = CombatQueries.nearby(engine.getMissileGrid(), anchor, searchRange); } catch (Throwable ignored) {}
                while (itm != null && itm.hasNext()) {
                    Object o = itm.next();
                    if (!(o instanceof MissileAPI missile)) continue;
                    if (!CombatTargets.isValidEnemy(missile, reference, motherShip)
                            || blockedByEnemyHull(engine, reference, missile)) continue;
                    if (!within(anchor, missile.getLocation(), range)) continue;
                    float score = kind == Kind.AIR ? scoreAir(reference, anchor, missile, range)
                            : scoreGuard(reference, guardAnchor, missile, range);
                    if (missile == preferred) score += TARGET_STICKY_METERS;
                    if (score > bestScore) {
                        bestScore = score;
                        best = missile;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Resolution order: a manual player mothership's own target, if it is an attack ship; then the
     * carrier's AI flag targets; then the mothership's current target if it is an attack ship
     * inside weapon reach; else the nearest enemy ship inside reach. A substituted ship is written
     * back as the mothership's ship target, so this call changes mothership state.
     */
    static ShipAPI motherShipAttackTarget(CombatEngineAPI engine, ShipAPI reference,
                                          ShipAPI motherShip, float range) {
        if (reference == null || motherShip == null) return null;
        ShipAPI t = motherShip.getShipTarget();
        if (isPlayerManual(engine, motherShip)) return isAttackShip(t, reference, motherShip) ? t : null;

        ShipAPI flagged = carrierFlagTarget(motherShip, reference);
        if (flagged != null) return flagged;

        float reach = motherWeaponRange(motherShip, range);
        if (isAttackShip(t, reference, motherShip)) {
            // An out-of-reach target is replaced only if another ship is in reach; otherwise the
            // distant target is kept.
            if (FighterMotion.distanceSq(motherShip.getLocation(), t.getLocation()) <= reach * reach) return t;
            ShipAPI replacement = nearestEnemyShip(engine, reference, motherShip, reach);
            if (replacement != null) {
                writeTarget(motherShip, replacement);
                return replacement;
            }
            return t;
        }
        // A mothership aiming at a fighter or drone gets no substitute, and its own target is left
        // as it is.
        if (t != null && (t.isFighter() || t.isDrone())) return null;
        ShipAPI nearest = nearestEnemyShip(engine, reference, motherShip, reach);
        if (nearest != null) writeTarget(motherShip, nearest);
        return nearest;
    }

    /**
     * CARRIER_FIGHTER_TARGET is checked before MANEUVER_TARGET; a flag whose custom value is not a
     * qualifying ship falls through to the next flag or to null. Exceptions from the flag calls
     * yield null.
     */
    private static ShipAPI carrierFlagTarget(ShipAPI motherShip, ShipAPI reference) {
        try {
            ShipwideAIFlags flags = motherShip.getAIFlags();
            if (flags == null) return null;
            if (flags.hasFlag(ShipwideAIFlags.AIFlags.CARRIER_FIGHTER_TARGET)) {
                Object carrierTarget = flags.getCustom(ShipwideAIFlags.AIFlags.CARRIER_FIGHTER_TARGET);
                if (carrierTarget instanceof ShipAPI s && isAttackShip(s, reference, motherShip)) return s;
            }
            if (!flags.hasFlag(ShipwideAIFlags.AIFlags.MANEUVER_TARGET)) return null;
            Object maneuver = flags.getCustom(ShipwideAIFlags.AIFlags.MANEUVER_TARGET);
            if (!(maneuver instanceof ShipAPI s) || !isAttackShip(s, reference, motherShip)) return null;
            return s;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * True only for the player's ship while it has no ship AI; errors count as not manual.
     */
    static boolean isPlayerManual(CombatEngineAPI engine, ShipAPI ship) {
        if (engine == null || ship == null) return false;
        try { return engine.getPlayerShip() == ship && ship.getShipAI() == null; }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Errors from setting the target are swallowed; the caller still returns the chosen ship.
     */
    private static void writeTarget(ShipAPI motherShip, ShipAPI target) {
        try { motherShip.setShipTarget(target); } catch (Throwable ignored) {}
    }

    /**
     * Longest weapon range plus ENGAGE_RANGE_SLACK; e.g. weapons of 600 and 900 give 900 plus
     * slack. With no weapons, or only zero ranges, the fallback floored at 1 is used instead.
     */
    private static float motherWeaponRange(ShipAPI motherShip, float fallback) {
        float max = 0f;
        try {
            List<WeaponAPI> weapons = motherShip.getAllWeapons();
            for (int i = 0; weapons != null && i < weapons.size(); i++) {
                WeaponAPI w = weapons.get(i);
                if (w != null) max = Math.max(max, w.getRange());
            }
        } catch (Throwable ignored) {}
        if (max <= 0f) max = Math.max(1f, fallback);
        return max + InterceptorAiTuning.ENGAGE_RANGE_SLACK;
    }

    /**
     * Reads reference's owner, so reference must be non-null. Excludes fighters, drones,
     * same-owner ships, the fighter itself and its mothership before the CombatTargets validity
     * test.
     */
    private static boolean isAttackShip(ShipAPI t, ShipAPI reference, ShipAPI motherShip) {
        if (t == null || t == reference || t == motherShip) return false;
        if (t.isFighter() || t.isDrone() || t.getOwner() == reference.getOwner()) return false;
        return CombatTargets.isValidEnemy(t, reference, motherShip);
    }

    /**
     * Nearest qualifying ship to the mothership. bestSq starts at range squared, so anything
     * farther is rejected; the <= test lets a later ship at equal distance replace an earlier one.
     */
    private static ShipAPI nearestEnemyShip(CombatEngineAPI engine, ShipAPI reference,
                                            ShipAPI motherShip, float range) {
        Vector2f anchor = motherShip.getLocation();
        if (engine == null || anchor == null) return null;
        ShipAPI best = null;
        float bestSq = range * range;
        try {
            Iterator<Object> it = CombatQueries.nearby(engine.getShipGrid(), anchor, range);
            while (it != null && it.hasNext()) {
                Object o = it.next();
                if (!(o instanceof ShipAPI enemy)) continue;
                if (enemy.isFighter() || enemy.isDrone()) continue;
                if (!isAttackShip(enemy, reference, motherShip)) continue;
                float d = FighterMotion.distanceSq(anchor, enemy.getLocation());
                if (d <= bestSq) {
                    bestSq = d;
                    best = enemy;
                }
            }
        } catch (Throwable ignored) {}
        return best;
    }

    private static boolean matchesKind(ShipAPI enemy, Kind kind) {
        // GUARD, and any kind other than AIR, accepts every ship.
        return kind == Kind.AIR ? (enemy.isFighter() || enemy.isDrone()) : true;
    }

    /**
     * Range is floored at 1, so a range of 0 still accepts points within 1 unit.
     */
    private static boolean within(Vector2f anchor, Vector2f point, float range) {
        if (anchor == null || point == null) return false;
        return FighterMotion.distanceSq(anchor, point) <= Math.max(1f, range) * Math.max(1f, range);
    }

    /**
     * Higher is better: the negative distance from the fighter, or from the anchor when the
     * fighter has no location. A missing location gives negative infinity, which never beats the
     * starting bestScore.
     */
    private static float scoreAir(ShipAPI reference, Vector2f anchor, CombatEntityAPI candidate, float range) {
        Vector2f loc = candidate.getLocation();
        Vector2f from = reference == null ? null : reference.getLocation();
        if (from == null) from = anchor;
        if (from == null || loc == null) return Float.NEGATIVE_INFINITY;
        return -FighterMotion.distance(from, loc);
    }

    /**
     * Negative distance from the guard anchor ship, or from the fighter when there is no guard
     * anchor; reference must then be non-null.
     */
    private static float scoreGuard(ShipAPI reference, ShipAPI guardAnchor, CombatEntityAPI candidate, float range) {
        Vector2f anchor = guardAnchor == null ? reference.getLocation() : guardAnchor.getLocation();
        Vector2f loc = candidate.getLocation();
        if (anchor == null || loc == null) return Float.NEGATIVE_INFINITY;
        return -FighterMotion.distance(anchor, loc);
    }

    /**
     * Scales SCORE_TYPE_MISSILE by damage divided by MISSILE_SCORE_DAMAGE_SCALE, clamped between
     * the min and max multipliers so very small or very large damage stays bounded.
     */
    static float missileTypeScore(float damage) {
        return InterceptorAiTuning.SCORE_TYPE_MISSILE * FighterMotion.clamp(damage / InterceptorAiTuning.MISSILE_SCORE_DAMAGE_SCALE,
                InterceptorAiTuning.MISSILE_SCORE_DAMAGE_MIN, InterceptorAiTuning.MISSILE_SCORE_DAMAGE_MAX);
    }

    /**
     * Reusable result holder filled by chooseApproachPoint; point is meaningful only while found
     * is true, and level is the worst danger level over the formation slots at that point.
     */
    static final class ApproachPoint {
        final Vector2f point = new Vector2f();
        boolean found;
        int level;

        /**
         * Whether the move mode for this danger level allows stopping at the point.
         */
        boolean stoppable() {
            return WingMoveMode.forLevel(level).canStop();
        }
    }

    /**
     * Samples APPROACH_DIRECTIONS points evenly on a circle of radius at least 1 around center;
     * with 8 directions they lie every 45 degrees, starting along +x. Each point costs
     * approachCost of its worst formation-slot danger, plus two tiny tie-breakers. Points whose
     * level lets the wing stop are preferred; only if there are none is the lowest-level, then
     * cheapest, non-stopping point used.
     */
    static void chooseApproachPoint(Vector2f center, float facing, float radius, Vector2f current,
                                    int owner, DangerField danger, WingFormation.Layout layout,
                                    ApproachPoint out) {
        if (out == null) return;
        // found is cleared before the null check, so a stale result from an earlier call is never
        // reused.
        out.found = false;
        if (center == null) return;
        float r = Math.max(1f, radius);
        int dirs = Math.max(1, InterceptorAiTuning.APPROACH_DIRECTIONS);
        float bestScore = Float.MAX_VALUE, acceptX = 0f, acceptY = 0f;
        int acceptLevel = -1;
        float fallbackScore = Float.MAX_VALUE, fallbackX = 0f, fallbackY = 0f;
        int fallbackLevel = -1;
        for (int i = 0; i < dirs; i++) {
            double rad = Math.toRadians(i * 360.0 / dirs);
            float px = center.x + (float) Math.cos(rad) * r;
            float py = center.y + (float) Math.sin(rad) * r;
            int level = worstLevelAt(px, py, center.x, center.y, owner, danger, layout);
            boolean nearLow = isNearLow(px, py, owner, danger);
            boolean nearHigh = danger != null && danger.nearHigh(owner, px, py);
            float score = approachCost(level, nearLow, nearHigh);
            // Tie-breakers: deviation from the direction facing + 180 costs 1e-5 per degree, at
            // most 0.0018, and distance from the current position costs 1e-4 per unit.
            score += Math.abs(FighterMotion.signedAngleDiff(facing + 180f, (float) Math.toDegrees(rad))) * 1e-5f;
            if (current != null) score += FighterMotion.distance(current, new Vector2f(px, py)) * 1e-4f;
            if (WingMoveMode.forLevel(level).canStop()) {
                // The 1e-4 margin keeps the earlier direction unless a later one is cheaper by
                // more than rounding noise.
                if (score < bestScore - 1e-4f) {
                    bestScore = score;
                    acceptX = px;
                    acceptY = py;
                    acceptLevel = level;
                }
            } else if (fallbackLevel < 0 || level < fallbackLevel
                    || (level == fallbackLevel && score < fallbackScore - 1e-4f)) {
                fallbackLevel = level;
                fallbackScore = score;
                fallbackX = px;
                fallbackY = py;
            }
        }
        // acceptLevel stays -1 only when no stoppable point was seen; the fallback point is used
        // then.
        int level = acceptLevel >= 0 ? acceptLevel : fallbackLevel;
        if (level < 0) return;
        if (acceptLevel >= 0) out.point.set(acceptX, acceptY);
        else out.point.set(fallbackX, fallbackY);
        out.level = level;
        out.found = true;
    }

    /**
     * Orbits only when attackStop is positive (the negated test also rejects NaN), the angle still
     * to cover is at least ORBIT_MIN_ANGLE, and the fighter is inside attackStop times
     * ORBIT_ENTER_RING_MULT.
     */
    static boolean shouldOrbit(float distToTarget, float attackStop, float deltaDeg) {
        if (!(attackStop > 0f) || Math.abs(deltaDeg) < InterceptorAiTuning.ORBIT_MIN_ANGLE) return false;
        return distToTarget <= attackStop * InterceptorAiTuning.ORBIT_ENTER_RING_MULT;
    }

    /**
     * Level 3 marks a blocked side. If one side is blocked, the other is picked; otherwise the
     * lower level wins; on a tie, a preferred side of 1 or -1 is kept, else the sign of deltaDeg,
     * with 0 counting as 1. E.g. plus 2 and minus 1 gives -1; both 3 with preferred 0 and deltaDeg
     * -20 gives -1.
     */
    static int orbitDirection(float deltaDeg, int levelPlus, int levelMinus, int preferred) {
        boolean plusOk = levelPlus != 3, minusOk = levelMinus != 3;
        if (plusOk != minusOk) return plusOk ? 1 : -1;
        if (plusOk && levelPlus != levelMinus) return levelPlus < levelMinus ? 1 : -1;
        if (preferred == 1 || preferred == -1) return preferred;
        return deltaDeg >= 0f ? 1 : -1;
    }

    /**
     * Result holder for orbitStep; active false means no orbit move, and side is 1 or -1 while
     * active.
     */
    static final class OrbitStep {
        final Vector2f point = new Vector2f();
        int side;
        boolean active;
    }

    /**
     * Works in bearings around the target center: from is the fighter's bearing, to is the
     * approach point's bearing, and d is their signed difference. When shouldOrbit agrees, two
     * candidates are placed on the attackStop ring at from plus and minus a step, their danger is
     * sampled over the formation, and orbitDirection picks one.
     */
    static void orbitStep(float cx, float cy, float selfX, float selfY, float attackStop,
                          float approachX, float approachY, int preferred, int owner,
                          DangerField danger, WingFormation.Layout layout, OrbitStep out) {
        if (out == null) return;
        out.active = false;
        out.side = 0;
        if (!(attackStop > 0f)) return;
        float dx = selfX - cx, dy = selfY - cy;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        float from = (float) Math.toDegrees(Math.atan2(dy, dx));
        float to = (float) Math.toDegrees(Math.atan2(approachY - cy, approachX - cx));
        float d = FighterMotion.signedAngleDiff(from, to);
        if (!shouldOrbit(dist, attackStop, d)) return;
        // Capping by the remaining angle keeps the step from overshooting the approach bearing;
        // e.g. d of 10 with a larger ORBIT_STEP_ANGLE gives a 10 degree step.
        float step = Math.min(Math.abs(d), InterceptorAiTuning.ORBIT_STEP_ANGLE);
        Vector2f center = new Vector2f(cx, cy);
        // Both candidates lie on the attackStop ring whatever the current distance, so each step
        // also pulls the fighter back to the ring.
        Vector2f plus = FighterMotion.polar(center, attackStop, from + step);
        Vector2f minus = FighterMotion.polar(center, attackStop, from - step);
        int levelPlus = worstLevelAt(plus.x, plus.y, cx, cy, owner, danger, layout);
        int levelMinus = worstLevelAt(minus.x, minus.y, cx, cy, owner, danger, layout);
        int side = orbitDirection(d, levelPlus, levelMinus, preferred);
        Vector2f pick = side > 0 ? plus : minus;
        out.point.set(pick.x, pick.y);
        out.side = side;
        out.active = true;
    }

    /**
     * Level 0 returns the safe or safe-edge cost depending on nearLow and ignores nearHigh; 1 and
     * 2 map to the low and medium costs; every other level uses the high cost. The high-margin
     * penalty is added for every level except 0 and 3.
     */
    static float approachCost(int level, boolean nearLow, boolean nearHigh) {
        float cost;
        if (level == 0) return nearLow ? InterceptorAiTuning.APPROACH_SAFE_EDGE_COST : InterceptorAiTuning.APPROACH_SAFE_COST;
        if (level == 1) cost = InterceptorAiTuning.APPROACH_LOW_COST;
        else if (level == 2) cost = InterceptorAiTuning.APPROACH_MEDIUM_COST;
        else cost = InterceptorAiTuning.APPROACH_HIGH_COST;
        if (nearHigh && level != 3) cost += InterceptorAiTuning.APPROACH_HIGH_MARGIN_COST;
        return cost;
    }

    /**
     * True if any of the eight neighbouring cells, one DANGER_CELL away, has exactly level 1; the
     * point's own cell is not checked.
     */
    private static boolean isNearLow(float px, float py, int owner, DangerField danger) {
        if (danger == null) return false;
        float cell = InterceptorAiTuning.DANGER_CELL;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx == 0 && dy == 0) continue;
                if (danger.levelFor(owner, px + dx * cell, py + dy * cell) == 1) return true;
            }
        }
        return false;
    }

    /**
     * Rotates each formation slot offset by the heading from the point toward the center, so the
     * layout is sampled as if the wing faced the center, and returns the highest danger level
     * found. With no danger field the result is 0; with no layout only the point itself is
     * sampled.
     */
    static int worstLevelAt(float px, float py, float cx, float cy, int owner,
                            DangerField danger, WingFormation.Layout layout) {
        if (danger == null) return 0;
        int worst = 0;
        int slots = layout == null ? 1 : layout.count();
        float heading = (float) Math.toDegrees(Math.atan2(cy - py, cx - px));
        float rad = (float) Math.toRadians(heading);
        float dx = (float) Math.cos(rad), dy = (float) Math.sin(rad);
        for (int s = 0; s < slots; s++) {
            Vector2f offset = layout == null ? null : layout.slot(s);
            float ox = 0f, oy = 0f;
            if (offset != null) {
                // Standard 2D rotation of the slot offset by the heading's cosine and sine.
                ox = offset.x * dx - offset.y * dy;
                oy = offset.x * dy + offset.y * dx;
            }
            int level = danger.levelFor(owner, px + ox, py + oy);
            if (level > worst) worst = level;
        }
        return worst;
    }

    /**
     * Hull thickness plus ATTACK_RANGE_RATIO times weapon range, with negatives floored at 0; e.g.
     * thickness 50 and range 400 give 50 plus 400 times the ratio.
     */
    static float attackDistance(float thickness, float weaponRange) {
        float t = Math.max(0f, thickness);
        float r = Math.max(0f, weaponRange);
        return t + r * InterceptorAiTuning.ATTACK_RANGE_RATIO;
    }

    /**
     * Larger of formationArrive, floored at 1, and APPROACH_ARRIVE_FRACTION of attackStop.
     */
    static float approachArriveDistance(float attackStop, float formationArrive) {
        float frac = Math.max(0f, attackStop) * InterceptorAiTuning.APPROACH_ARRIVE_FRACTION;
        return Math.max(Math.max(1f, formationArrive), frac);
    }

    /**
     * True when a living, non-hulk, non-fighter ship of a different owner than self, other than
     * self and the candidate, lies within TARGET_HIDING_SCAN_RADIUS of the candidate and occludes
     * the line from self to it. Missing locations or query errors count as not blocked.
     */
    static boolean blockedByEnemyHull(CombatEngineAPI engine, ShipAPI self, CombatEntityAPI candidate) {
        if (engine == null || self == null || candidate == null || candidate == self) return false;
        Vector2f loc = candidate.getLocation(), from = self.getLocation();
        if (loc == null || from == null) return false;
        try {
            Iterator<Object> it = CombatQueries.nearby(engine.getShipGrid(), loc, InterceptorAiTuning.TARGET_HIDING_SCAN_RADIUS);
            while (it != null && it.hasNext()) {
                Object o = it.next();
                if (!(o instanceof ShipAPI other)
                        || other == candidate || other == self
                        || other.getOwner() == self.getOwner()
                        || other.isFighter() || other.isDrone()
                        || !other.isAlive() || other.isHulk()) continue;
                if (TargetThickness.occludes(other, from, loc)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * True for a missile of another owner that is not expired and has not yet done damage, within
     * radius of point; the exact distance is checked after the grid query.
     */
    static boolean hasMissileNear(CombatEngineAPI engine, Vector2f point, float radius, int owner) {
        if (engine == null || point == null) return false;
        try {
            Iterator<Object> missiles = CombatQueries.nearby(engine.getMissileGrid(), point, radius);
            while (missiles != null && missiles.hasNext()) {
                Object o = missiles.next();
                if (!(o instanceof MissileAPI m)) continue;
                if (m.getOwner() == owner || m.isExpired() || m.didDamage()) continue;
                if (FighterMotion.distanceSq(point, m.getLocation()) <= radius * radius) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Same pattern as hasMissileNear, but for living, non-hulk fighters and drones of another
     * owner.
     */
    static boolean hasAirThreatNear(CombatEngineAPI engine, Vector2f point, float radius, int owner) {
        if (engine == null || point == null) return false;
        try {
            Iterator<Object> ships = CombatQueries.nearby(engine.getShipGrid(), point, radius);
            while (ships != null && ships.hasNext()) {
                Object o = ships.next();
                if (!(o instanceof ShipAPI s)) continue;
                if (s.getOwner() == owner || !s.isAlive() || s.isHulk()) continue;
                if (!s.isFighter() && !s.isDrone()) continue;
                if (FighterMotion.distanceSq(point, s.getLocation()) <= radius * radius) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }
}
