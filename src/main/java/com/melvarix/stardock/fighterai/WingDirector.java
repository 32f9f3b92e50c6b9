/*
 * Steers one fighter wing as a group around a virtual anchor point. Each frame it rebuilds the
 * list of active members and their formation slots. About every tenth of a second of engine time
 * it runs a planning tick: it picks an action mode and a target, sets a goal and stop distance,
 * samples the danger field, runs the escape and cooldown-hold logic, and asks WingPlanner for a
 * committed direction. Between ticks the anchor keeps moving toward the last planned velocity, and
 * the shared WingPlan is refreshed each frame. Member AIs read slot points, aim points and danger
 * levels through the package getters, which all derive from the same anchor, heading and layout.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.melvarix.stardock.support.HullmodLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

/**
 * Per-wing planner and formation holder.
 */
final class WingDirector {

    /**
     * May be null. advanceFrame then returns at once, and every log line prints "?" as the wing
     * id.
     */
    private final FighterWingAPI wing;
    /**
     * Shared danger field. tick updates it once per planning tick, before any level is read that
     * tick.
     */
    private final DangerField danger;
    // Wing prefers air defense when an air threat is around.
    private final boolean airBiased;

    /**
     * Keeps the rescan and fallback-target state from tick to tick. It is reset on every committed
     * mode change and by clearTarget.
     */
    private final WingTargeting targeting = new WingTargeting();
    /**
     * Reused planner output. updateAnchor reads its direction, speed and heading every frame, so
     * the anchor keeps following the last plan between ticks.
     */
    private final WingPlanner.Result plannerResult = new WingPlanner.Result();

    /**
     * The single plan object handed out by plan(). tick fills the decision fields, and publishPlan
     * overwrites the pose fields every frame.
     */
    private final WingPlan plan = new WingPlan();

    // Escape retreat point + danger tier latch.
    private final DangerTierLatch tierLatch = new DangerTierLatch();
    /**
     * Output of the tier latch. It is rewritten on each tick and read for the escape flags
     * published into the plan.
     */
    private final DangerTierLatch.Out tierOut = new DangerTierLatch.Out();
    /**
     * Valid only while hasEscapePoint is true. It is cleared when the latch reports leaving
     * escape.
     */
    private final Vector2f escapePoint = new Vector2f();
    /**
     * Scratch output for WingPlanner.findEscapePoint. It is copied into escapePoint only when a
     * point is found.
     */
    private final WingPlanner.EscapePoint escapePick = new WingPlanner.EscapePoint();
    private boolean hasEscapePoint;
    /**
     * Engine time when escapePoint was picked. It is compared with DANGER_ESCAPE_POINT_REFRESH to
     * force a fresh pick.
     */
    private float escapePointAt;
    /// Escape budget handed to the tier latch. Reset on escape entry and exit;
    /// raised when a newly found escape point needs more time to reach.
    private float escapeBudget = InterceptorAiTuning.DANGER_ESCAPE_MAX;

    /**
     * Reused outputs for the approach and orbit queries, so a ship target needs no extra
     * allocation for these picks.
     */
    private final WingTargeting.ApproachPoint approachPick = new WingTargeting.ApproachPoint();
    private final WingTargeting.OrbitStep orbitPick = new WingTargeting.OrbitStep();

    /**
     * Rebuilt on every frame. It holds only usable ships that are not marked returning and are not
     * landing or finished landing.
     */
    private final ArrayList<ShipAPI> members = new ArrayList<>();
    /**
     * Maps each member to its formation slot. Ships are compared by reference, so equals plays no
     * part.
     */
    private final IdentityHashMap<ShipAPI, Integer> slotOf = new IdentityHashMap<>();
    /**
     * Occupancy flags indexed by slot. They are set and cleared in step with the values in slotOf.
     */
    private final boolean[] slotUsed = new boolean[InterceptorAiTuning.WING_MAX_MEMBERS];
    /**
     * Members flagged by noteReturning. They stay out of members until noteActive removes the
     * flag.
     */
    private final IdentityHashMap<ShipAPI, Boolean> returning = new IdentityHashMap<>();
    /**
     * The virtual centre of the formation, integrated in updateAnchor. Slot points, danger
     * sampling and the planner all start from it.
     */
    private final Vector2f anchor = new Vector2f();
    private final Vector2f anchorVel = new Vector2f();
    /**
     * Formation facing in degrees. It turns toward the planner's heading no faster than the
     * slowest member's turn rate.
     */
    private float heading;

    /**
     * NaN never equals any time, so the first advanceFrame call always passes the duplicate-frame
     * check.
     */
    private float lastFrame = Float.NaN;
    private float lastTick = InterceptorAiTuning.NEVER_TIME;
    private boolean initialized;
    /**
     * Incremented whenever a slot is taken or freed or the nominal count changes. The
     * effectiveRange cache keys on it.
     */
    private int memberVersion;
    /**
     * Starts at -1 so that it differs from the initial memberVersion of 0, which forces the first
     * range computation.
     */
    private int rangeVersion = -1;
    private float rangeCheckedAt = InterceptorAiTuning.NEVER_TIME;
    private float effectiveRange = InterceptorAiTuning.DEFAULT_WEAPON_RANGE;

    private WingActionMode actionMode = WingActionMode.ATTACK_SHIP;
    /**
     * Mode waiting to commit, with the tick time it has been desired without a break. Both are
     * cleared when it commits or the current mode is desired again.
     */
    private WingActionMode candidate;
    private float candidateTime;
    private CombatEntityAPI target;
    private ShipAPI motherShip;
    private ShipAPI airAnchor;
    private ShipAPI reference;
    /**
     * Orbit side from the last orbit step, where 0 means none. It is passed back in so the orbit
     * keeps the same side, and reset on mode changes.
     */
    private int orbitDir;
    private WingFormation.Layout layout;
    /**
     * Spacing the current layout was built with. updateSpacing rebuilds the layout when spacing
     * drifts from it by more than 0.01.
     */
    private float layoutSpacing = -1f;
    private int nominalCount = 1;
    private float spacing = 20f;
    /**
     * Largest member collision radius, never below 1. It is added to the farthest slot offset to
     * get collisionRadius.
     */
    private float maxMemberRadius = 1f;
    private float collisionRadius = 1f;
    /**
     * Last committed planner direction. It is fed back into planCommitted so the next plan can
     * keep continuity.
     */
    private float prevDirX, prevDirY;

    /**
     * The wing's own range, or COMBAT_RANGE_FALLBACK. It is the starting value for wingMaxRange
     * and the search radius for the mothership's designated target.
     */
    private final float combatRange;

    // Observe-once structured logs: proves sampling/weapons/attack/hold paths ran.
    private boolean samplingLogged;
    private boolean weaponsLogged;
    private boolean attackLogged;
    // Cooldown withdrawal: when every member needs a cooldown retreat and no
    // member has a ready weapon, the wing backs off to a danger-free hold
    // point until a weapon comes back.
    private boolean cooldownHold;
    /**
     * Point the wing withdraws to while cooldownHold is set. It is re-picked when it becomes level
     * 3 dangerous.
     */
    private final Vector2f holdPoint = new Vector2f();
    private boolean holdLogged;

    WingDirector(FighterWingAPI wing, DangerField danger, boolean airBiased) {
        this.wing = wing;
        this.danger = danger;
        this.airBiased = airBiased;
        // A missing wing, or a range that is NaN, infinite, zero or negative, falls back. For
        // example, a wing range of 0 gives COMBAT_RANGE_FALLBACK.
        float wingRange = wing == null ? InterceptorAiTuning.COMBAT_RANGE_FALLBACK : wing.getRange();
        this.combatRange = (FighterMotion.isFinite(wingRange) && wingRange > 0f) ? wingRange : InterceptorAiTuning.COMBAT_RANGE_FALLBACK;
    }

    /**
     * Repeated calls within the same engine time return early. Only the first call in a frame
     * refreshes members, runs the tick and moves the anchor.
     */
    void advanceFrame(CombatEngineAPI engine, float amount) {
        if (engine == null || wing == null) return;
        float timeline = FighterMotion.engineTime();
        if (Float.isNaN(timeline)) return;
        if (timeline == lastFrame) return;
        lastFrame = timeline;
        refreshMembers();
        // The threshold is 0.0999 rather than 0.1, so float rounding in engine time cannot push a
        // tick to the next frame. For example, 1.1 - 1.0 may come out as 0.09999999.
        if (timeline - lastTick >= 0.0999f) {
            lastTick = timeline;
            tick(engine, timeline);
        }
        // Runs every frame, including frames without a tick, so the anchor moves smoothly on the
        // last planner result.
        updateAnchor(amount);
        publishPlan();
    }

    private void tick(CombatEngineAPI engine, float timeline) {
        // Runs once, on the first tick. It is here so the anchor starts at the members' centroid
        // before anything samples around it.
        if (!initialized) initialize();
        updateSpacing();
        motherShip = resolveMotherShip();
        // The mothership is resolved before the reference. resolveMotherShip therefore still sees
        // the previous tick's reference when it falls back to CombatTargets.motherShip.
        reference = pickReference();
        // No reference means no usable member is left. The plan is marked dead and braking and the
        // fallback target is dropped, while mode, anchor and escape state are kept for when
        // members return.
        if (reference == null) {
            plan.alive = false;
            plan.brake = true;
            plan.target = null;
            plan.targetSource = 0;
            plan.playerManual = false;
            plan.why = 0;
            targeting.clearFallback();
            return;
        }
        plan.alive = true;

        float operationalRange = wingMaxRange();
        // Must run before worstLevel, levelFor, or any other danger query in this tick.
        danger.update(engine, timeline);
        int owner = reference.getOwner();
        boolean pullback = motherShip != null && motherShip.isPullBackFighters();
        boolean allNeedRefit = allNeedRefit();
        airAnchor = chooseAirAnchor(engine, owner);
        // An air threat close to the wing itself makes the reference ship its own air anchor,
        // overriding chooseAirAnchor.
        boolean anchorAirThreat = reference.getLocation() != null
                && WingTargeting.hasAirThreatNear(engine, reference.getLocation(), InterceptorAiTuning.AIR_DEFENSE_SELF_RADIUS, owner);
        if (anchorAirThreat) airAnchor = reference;
        boolean airThreat = anchorAirThreat
                || airAnchor != null && airAnchor.getLocation() != null
                && WingTargeting.hasAirThreatNear(engine, airAnchor.getLocation(), InterceptorAiTuning.AIR_DEFENSE_INTERCEPT_RADIUS, owner);
        // Missiles count only while already in AIR_DEFENSE. They can keep an air-defense wing in
        // that mode but never pull an attacking wing into it.
        boolean missileThreat = actionMode == WingActionMode.AIR_DEFENSE
                && (reference.getLocation() != null
                && WingTargeting.hasMissileNear(engine, reference.getLocation(), InterceptorAiTuning.AIR_DEFENSE_INTERCEPT_RADIUS, owner)
                || airAnchor != null && airAnchor.getLocation() != null
                && WingTargeting.hasMissileNear(engine, airAnchor.getLocation(), InterceptorAiTuning.AIR_DEFENSE_INTERCEPT_RADIUS, owner));

        WingActionMode desired = desiredActionMode(pullback, allNeedRefit, airThreat, missileThreat);
        // changed is true only on the tick a new mode commits. Only then are the target, the
        // targeting state and the orbit side cleared.
        boolean changed = updateActionMode(desired);
        if (changed) {
            targeting.reset();
            this.target = null;
            this.orbitDir = 0;
        }
        plan.playerManual = WingTargeting.isPlayerManual(engine, motherShip);
        if (actionMode == WingActionMode.RETURN) {
            this.target = null;
            plan.targetSource = 0;
        } else if (actionMode == WingActionMode.CARRIER_GUARD) {
            // The guard search is centred on the carrier with a 1400 radius, the same distance as
            // the guard leash further down.
            this.target = targeting.advance(
                    engine, reference, motherShip, motherShip, motherShip == null ? null : motherShip.getLocation(),
                    1400f, WingTargeting.Kind.GUARD, 0.5f, InterceptorAiTuning.TICK, changed);
            plan.targetSource = 0;
        } else if (actionMode == WingActionMode.AIR_DEFENSE) {
            // The air-defense search uses a 1600 radius around the air anchor, the same distance
            // as the air-defense leash.
            this.target = targeting.advance(
                    engine, reference, motherShip, airAnchor, airAnchor == null ? null : airAnchor.getLocation(),
                    1600f, WingTargeting.Kind.AIR, InterceptorAiTuning.TARGET_RESCAN_AIR, InterceptorAiTuning.TICK, changed);
            plan.targetSource = 0;
        } else {
            // Attack: the mothership's designated attack target wins and
            // drops any fallback target; otherwise fall back when allowed.
            CombatEntityAPI designated = WingTargeting.motherShipAttackTarget(engine, reference, motherShip, combatRange);
            if (designated != null) {
                this.target = designated;
                this.plan.targetSource = 1;
                targeting.clearFallback();
            } else {
                this.target = null;
                this.plan.targetSource = 0;
                if (WingTargeting.allowsFallback(plan.playerManual, motherShip)) {
                    // The fallback search is centred on the anchor rather than the reference ship
                    // and limited to operationalRange.
                    this.target = targeting.fallback(engine, reference, motherShip, anchor, operationalRange, timeline);
                    if (this.target != null) this.plan.targetSource = 2;
                } else {
                    targeting.clearFallback();
                }
            }
        }

        // ── Danger sampling and move mode ────
        int rawDanger = WingPlanner.worstLevel(anchor.x, anchor.y, heading, owner, danger, layout);

        // AIR_DEFENSE and CARRIER_GUARD ignore the danger field.
        boolean ignore = ignoresDanger();
        WingMoveMode mode = WingMoveMode.resolve(rawDanger, ignore);
        plan.moveMode = mode;

        // Where to go. With a target, approach it; otherwise ATTACK_SHIP and
        // AIR_DEFENSE hold a station point behind their ship, CARRIER_GUARD
        // holds its carrier-side slot and RETURN heads to the mothership.
        float goalX = anchor.x, goalY = anchor.y;
        boolean hasGoal = false;
        float stop = 0f;
        if (target != null && target.getLocation() != null) {
            goalX = target.getLocation().x;
            goalY = target.getLocation().y;
            hasGoal = true;
            // The stop distance comes from the target's thickness as seen from the reference ship,
            // combined with either the slash range or the weapon range.
            float thick = TargetThickness.of(target, reference.getLocation());
            // A ready Frost slash closes to 100 units instead of weapon range.
            float slashRange = actionMode == WingActionMode.ATTACK_SHIP && frostSlashReady()
                    ? InterceptorAiTuning.FROST_SLASH_STOP_RANGE : effectiveRange();
            float attackStandoff = WingTargeting.attackDistance(thick, slashRange);
            stop = attackStandoff;
            if (target instanceof ShipAPI ship) {
                // Picks the side of the ship to approach from, given its facing, the stop distance
                // and the danger field.
                WingTargeting.chooseApproachPoint(
                        ship.getLocation(), ship.getFacing(), stop,
                        reference.getLocation(), reference.getOwner(), downstreamDanger(), layout, approachPick);
                if (approachPick.found) {
                    // The orbit step replaces the approach point when it is active. Otherwise the
                    // approach point itself becomes the goal.
                    Vector2f orbit = orbitGoal(ship, stop, approachPick.point, reference.getOwner(), mode);
                    if (orbit == null) orbit = approachPick.point;
                    goalX = orbit.x;
                    goalY = orbit.y;
                    // A stoppable approach point gets an arrive distance. A value of 0 means the
                    // planner should drive all the way to the point.
                    stop = approachPick.stoppable()
                            ? WingTargeting.approachArriveDistance(stop, arriveDistance())
                            : 0f;
                }
            }
            // The flag is never reset, including by clear, so this line is written once per
            // director object.
            if (!attackLogged) {
                attackLogged = true;
                // Logging is wrapped so that any failure in it cannot interrupt planning. The same
                // pattern is used for every log call here.
                try {
                    HullmodLog.of(WingDirector.class).info("[star_dock_hullmods] 联队攻击 wing="
                            + (wing == null ? "?" : wing.getWingId())
                            + " src=" + plan.targetSource
                            + " eff=" + String.format(Locale.ROOT, "%.1f", effectiveRange())
                            + " stop=" + String.format(Locale.ROOT, "%.1f", attackStandoff)
                            + " thick=" + String.format(Locale.ROOT, "%.1f", thick)
                            + " goal=" + String.format(Locale.ROOT, "%.1f/%.1f", goalX, goalY)
                            + " dist=" + String.format(Locale.ROOT, "%.1f",
                                    FighterMotion.distance(reference.getLocation(), target.getLocation())));
                } catch (Throwable ignored) { }
            }
        } else if (actionMode == WingActionMode.ATTACK_SHIP
                && motherShip != null && motherShip.getLocation() != null) {
            // No attack target: hold a station point behind the carrier.
            Vector2f station = stationPoint(motherShip);
            goalX = station.x;
            goalY = station.y;
            hasGoal = true;
            stop = 80f;
        } else if (actionMode == WingActionMode.AIR_DEFENSE && airAnchor != null
                && airAnchor.getLocation() != null) {
            // No air target: hold a station point behind the anchor ship.
            Vector2f station = stationPoint(airAnchor);
            goalX = station.x;
            goalY = station.y;
            hasGoal = true;
            stop = 80f;
        } else if (actionMode == WingActionMode.CARRIER_GUARD && motherShip != null
                && motherShip.getLocation() != null) {
            Vector2f station = guardCenterPoint(motherShip);
            goalX = station.x;
            goalY = station.y;
            hasGoal = true;
            stop = 80f;
        } else if (actionMode == WingActionMode.RETURN && motherShip != null
                && motherShip.getLocation() != null) {
            goalX = motherShip.getLocation().x;
            goalY = motherShip.getLocation().y;
            hasGoal = true;
            stop = 0f;
        }

        // Leash: pull the wing back when it strays too far from its anchor ship.
        if (actionMode == WingActionMode.AIR_DEFENSE && airAnchor != null
                && airAnchor.getLocation() != null) {
            if (FighterMotion.distance(anchor, airAnchor.getLocation()) > 1600f) {
                Vector2f station = stationPoint(airAnchor);
                goalX = station.x;
                goalY = station.y;
                hasGoal = true;
                stop = 80f;
            }
        } else if (actionMode == WingActionMode.CARRIER_GUARD && motherShip != null
                && motherShip.getLocation() != null) {
            if (FighterMotion.distance(anchor, motherShip.getLocation()) > 1400f) {
                Vector2f station = guardCenterPoint(motherShip);
                goalX = station.x;
                goalY = station.y;
                hasGoal = true;
                stop = 80f;
            }
        } else if (actionMode == WingActionMode.ATTACK_SHIP && motherShip != null
                && motherShip.getLocation() != null
                && FighterMotion.distance(anchor, motherShip.getLocation()) > operationalRange + InterceptorAiTuning.ENGAGE_RANGE_SLACK) {
            goalX = motherShip.getLocation().x;
            goalY = motherShip.getLocation().y;
            hasGoal = true;
            stop = 80f;
        }

        // ── Cooldown withdrawal ────────────────────
        // Decided before planning so the hold point flows into planCommitted
        // as a plain goal.
        updateCooldownHold();
        // The cooldown hold overrides every goal chosen above, including the leash.
        if (cooldownHold) {
            goalX = holdPoint.x;
            goalY = holdPoint.y;
            hasGoal = true;
            stop = 80f;
        }

        // The slowest working member sets the speed used for both planning and the escape budget.
        float maxSpeed = wingMaxSpeed();

        // ── Escape point selection ──────────────
        // Advance the tier latch; entering or leaving escape resets the budget.
        // While escaping, pick a new escape point when none exists, the current
        // one is stale, or it has become dangerous.
        tierLatch.update(timeline, InterceptorAiTuning.TICK, rawDanger, escapeBudget, tierOut);
        // Entering or leaving escape restores the default budget. Inside one escape episode the
        // budget can only grow.
        if (tierOut.justEnteredEscape || tierOut.justExitedEscape) escapeBudget = InterceptorAiTuning.DANGER_ESCAPE_MAX;
        if (tierOut.justExitedEscape) hasEscapePoint = false;
        // A new escape point is needed when there is none, when the current one is older than the
        // refresh time, or when it has reached level 2 or more.
        if (tierOut.escaping && (!hasEscapePoint
                || timeline - escapePointAt >= InterceptorAiTuning.DANGER_ESCAPE_POINT_REFRESH
                || danger.levelFor(owner, escapePoint.x, escapePoint.y) >= 2)) {
            // Direction from threat to anchor so retreat aims away from the target.
            float safeX = 0f, safeY = 0f;
            if (target != null && target.getLocation() != null) {
                safeX = anchor.x - target.getLocation().x;
                safeY = anchor.y - target.getLocation().y;
            }
            if (WingPlanner.findEscapePoint(anchor.x, anchor.y, heading, owner,
                    danger, layout, safeX, safeY, escapePick)) {
                escapePoint.set(escapePick.x, escapePick.y);
                hasEscapePoint = true;
                escapePointAt = timeline;
                // The budget grows if reaching the new point at maxSpeed needs more time than is
                // currently allowed, giving the latch room to stay in escape.
                float budget = WingPlanner.escapeBudget(escapePick.distance, maxSpeed);
                if (budget > escapeBudget) escapeBudget = budget;
            }
        }

        boolean holdTarget = holdsShipTarget();
        // A wing that ignores danger, or holds a usable ship target, never escapes, even while the
        // latch reports escaping.
        boolean escaping = !ignore && !holdTarget && tierOut.escaping && hasEscapePoint;
        boolean goalInMediumDanger = hasGoal && danger.levelFor(owner, goalX, goalY) >= 2;
        // Medium avoidance applies only when the latch commits to medium and the goal itself is
        // below level 2. A goal inside medium danger is still approached.
        boolean avoidMedium = tierOut.mediumCommit && !goalInMediumDanger;
        // Without an escape point, the anchor itself is passed as the immediate point.
        float immX = hasEscapePoint ? escapePoint.x : anchor.x;
        float immY = hasEscapePoint ? escapePoint.y : anchor.y;
        // With no target, 0 is passed for both target coordinates.
        float tgtX = target != null && target.getLocation() != null ? target.getLocation().x : 0f;
        float tgtY = target != null && target.getLocation() != null ? target.getLocation().y : 0f;
        WingPlanner.planCommitted(anchor.x, anchor.y, anchorVel.x, anchorVel.y, heading,
                goalX, goalY, hasGoal, stop, maxSpeed, mode,
                owner, downstreamDanger(), layout, prevDirX, prevDirY,
                escaping, immX, immY, avoidMedium, holdTarget, tgtX, tgtY,
                plannerResult);
        plan.escaping = escaping;
        plan.escapeReady = hasEscapePoint;
        if (hasEscapePoint) plan.escapePoint.set(escapePoint);
        plan.why = plannerResult.why;
        plan.dangerTier = tierOut.tier;
        plan.escapeAge = tierOut.escapeAge;
        plan.mediumCommit = tierOut.mediumCommit;
        // Stored so the next tick's plan can keep continuity with this direction.
        prevDirX = plannerResult.dirX;
        prevDirY = plannerResult.dirY;
        // Written once, on the first tick that has a goal, and never re-armed.
        if (!samplingLogged && hasGoal) {
            samplingLogged = true;
            try {
                HullmodLog.of(WingDirector.class).info("[star_dock_hullmods] 联队采样 wing="
                        + (wing == null ? "?" : wing.getWingId())
                        + " dirs=16 lookaheads=" + Arrays.toString(InterceptorAiTuning.PLANNER_LOOKAHEAD)
                        + " slots=" + (layout == null ? 0 : layout.count())
                        + " cost=" + String.format(Locale.ROOT, "%.3f", plannerResult.cost)
                        + " mode=" + actionMode.label);
            } catch (Throwable ignored) { }
        }

        // Publish the full plan.
        plan.actionMode = actionMode;
        plan.target = target;
        // The guard anchor is the carrier in CARRIER_GUARD, the air anchor in AIR_DEFENSE, and
        // null in the other modes.
        plan.guardAnchor = actionMode == WingActionMode.CARRIER_GUARD ? motherShip
                : actionMode == WingActionMode.AIR_DEFENSE ? airAnchor : null;
        plan.motherShip = motherShip;
        plan.effectiveRange = effectiveRange();
        plan.maxRange = operationalRange;
        plan.nominalCount = nominalCount;
        plan.spacing = spacing;
        plan.brake = plannerResult.brake;
        plan.cooldownHold = cooldownHold;
        // Read through dangerLevel, which uses the full danger field. It reports the real level
        // even in modes that ignore danger.
        plan.dangerAtAnchor = dangerLevel(reference.getOwner(), anchor.x, anchor.y);
    }

    /// Orbit step around a ship target in ATTACK_SHIP mode; null when no orbit
    /// applies (the caller then uses the approach point).
    private Vector2f orbitGoal(ShipAPI target, float stop, Vector2f approach, int owner, WingMoveMode mode) {
        // Every early exit except a missing target location also clears orbitDir, so a later orbit
        // starts without a side preference.
        if (actionMode != WingActionMode.ATTACK_SHIP || target == null
                || approach == null || reference == null) {
            orbitDir = 0;
            return null;
        }
        // Medium move mode never orbits and sends the wing straight to the approach point.
        if (mode == WingMoveMode.MEDIUM) {
            // Medium danger: no orbit.
            orbitDir = 0;
            return null;
        }
        Vector2f center = target.getLocation();
        if (center == null || anchor == null) return null;
        // The current orbitDir is passed in and the chosen side is stored back, so consecutive
        // ticks orbit the same way.
        WingTargeting.orbitStep(center.x, center.y, anchor.x, anchor.y, stop, approach.x, approach.y, orbitDir, owner, downstreamDanger(), layout, orbitPick);
        orbitDir = orbitPick.side;
        // Returns a new vector because orbitPick is reused on every call.
        return orbitPick.active ? new Vector2f(orbitPick.point.x, orbitPick.point.y) : null;
    }

    /// CARRIER_GUARD and AIR_DEFENSE ignore the danger field entirely.
    boolean ignoresDanger() {
        // Every danger query that goes through downstreamLevel or downstreamDanger is switched off
        // in these two modes.
        return actionMode == WingActionMode.AIR_DEFENSE
                || actionMode == WingActionMode.CARRIER_GUARD;
    }

    private int downstreamLevel(int owner, float x, float y) {
        // Reports level 0 everywhere in modes that ignore danger.
        return ignoresDanger() ? 0 : danger.levelFor(owner, x, y);
    }

    private DangerField downstreamDanger() {
        // Returns null in modes that ignore danger. Callers receive null in place of the field.
        return ignoresDanger() ? null : danger;
    }

    /// True while attacking a usable ship target.
    private boolean holdsShipTarget() {
        // Makes holdTarget true, which disables escaping and is passed to the planner so it keeps
        // the target.
        return actionMode == WingActionMode.ATTACK_SHIP
                && target instanceof ShipAPI
                && CombatTargets.isUsableShipTarget((ShipAPI) target);
    }

    /// Side for a member rejoining its slot around danger; 0 when the wing
    /// ignores danger.
    int rejoinLowSide(ShipAPI member, Vector2f slotPoint, int pick) {
        // Returns 0 when the member, its location or the slot point is missing.
        if (member == null || slotPoint == null || member.getLocation() == null) return 0;
        if (ignoresDanger()) return 0;
        return MemberMoveGate.rejoinLowSide(member.getLocation().x, member.getLocation().y,
                slotPoint.x, slotPoint.y, spacing, member.getOwner(), pick, danger, layout);
    }

    private float dangerLevel(int owner, float x, float y) {
        // Any level other than 1, 2 or 3 maps to 0. For example, a level of 4 or -1 returns 0f.
        int level = danger.levelFor(owner, x, y);
        if (level == 3) return 3f;
        if (level == 2) return 2f;
        if (level == 1) return 1f;
        return 0f;
    }

    // ── Cooldown withdrawal ─────────────────────────
    // Enter: attacking a target, current danger allows stopping, no member has
    // a ready weapon and every member needs a cooldown retreat.
    // Exit: a weapon is ready again, the mode or target changes, or no safe
    // hold point can be found once the current one turns dangerous.
    private void updateCooldownHold() {
        // Any mode other than ATTACK_SHIP, or a missing target or reference, ends the hold at
        // once.
        if (actionMode != WingActionMode.ATTACK_SHIP || target == null || reference == null) {
            stopCooldownHold();
            return;
        }
        if (cooldownHold) {
            // While holding, a ready weapon on any member ends the hold. If the hold point has
            // reached level 3, a new point is searched, and the hold ends if none is free.
            if (wingHasReadyWeapon()) {
                stopCooldownHold();
            } else if (downstreamLevel(reference.getOwner(), holdPoint.x, holdPoint.y) == 3) {
                // Hold point became highly dangerous: move to a new safe one,
                // or give up the hold if none is nearby.
                Vector2f safe = findSafeHoldPoint();
                if (safe == null) stopCooldownHold();
                else holdPoint.set(safe);
            }
            return;
        }
        // Entering requires the current peak formation danger to map to a move mode that can stop.
        // Under higher danger the wing keeps its normal plan.
        if (!WingMoveMode.forLevel(currentDangerLevel()).canStop()) {
            return;
        }
        if (wingHasReadyWeapon()) return;
        if (!wingNeedsCooldownRetreat()) return;
        Vector2f safe = findSafeHoldPoint();
        if (safe == null) return; // everywhere nearby is dangerous: keep fighting
        holdPoint.set(safe);
        cooldownHold = true;
        if (!holdLogged) {
            holdLogged = true;
            try {
                HullmodLog.of(WingDirector.class).info("[star_dock_hullmods] 联队冷却撤离 wing="
                        + (wing == null ? "?" : wing.getWingId())
                        + " hold=(" + String.format(Locale.ROOT, "%.1f", safe.x)
                        + "," + String.format(Locale.ROOT, "%.1f", safe.y) + ")");
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Re-arms the hold log, so every new hold logs its point once.
     */
    private void stopCooldownHold() {
        cooldownHold = false;
        holdLogged = false;
    }

    /// True when any member has a weapon ready for the hold check.
    private boolean wingHasReadyWeapon() {
        // An empty member list returns false, so an empty wing never counts as having a ready
        // weapon.
        for (int i = 0; i < members.size(); i++) {
            if (WeaponFacts.hasReadyForHold(members.get(i))) return true;
        }
        return false;
    }

    /// True when every member needs a cooldown retreat; an empty member list
    /// proves nothing.
    private boolean wingNeedsCooldownRetreat() {
        // Without this guard the loop would return true for an empty list, and an empty wing would
        // enter the hold.
        if (members.isEmpty()) return false;
        for (int i = 0; i < members.size(); i++) {
            if (!WeaponFacts.needsCooldownRetreat(members.get(i))) return false;
        }
        return true;
    }

    /// Highest danger level over the formation slots (or the anchor without a layout).
    private int currentDangerLevel() {
        // Samples every slot in world space. For example, with no layout the count is 1 and only
        // the anchor is read. The result is 0 in modes that ignore danger.
        if (reference == null) return 0;
        int owner = reference.getOwner();
        int peak = 0;
        int count = layout == null ? 1 : layout.count();
        for (int i = 0; i < count; i++) {
            Vector2f slot = layout == null ? anchor
                    : WingFormation.world(anchor, heading, layout.slot(i));
            int level = downstreamLevel(owner, slot.x, slot.y);
            if (level > peak) peak = level;
        }
        return peak;
    }

    /// First danger-free point around the anchor, innermost ring first.
    private Vector2f findSafeHoldPoint() {
        // Walks each ring from the innermost out, testing 16 bearings 22.5 degrees apart starting
        // at 0. For example, if the whole first ring is dangerous and the fourth bearing of the
        // second ring is at level 0, the point at 67.5 degrees on that ring is returned. Only
        // level 0 qualifies.
        if (reference == null) return null;
        int owner = reference.getOwner();
        float[] radii = InterceptorAiTuning.LOW_DANGER_HOLD_RADII;
        int dirs = 16;
        for (int r = 0; r < radii.length; r++) {
            for (int d = 0; d < dirs; d++) {
                float probe = 360f * d / dirs;
                Vector2f ring = FighterMotion.polar(anchor, radii[r], probe);
                if (danger.levelFor(owner, ring.x, ring.y) == 0) return ring;
            }
        }
        return null;
    }

    private WingActionMode desiredActionMode(
            boolean pullback, boolean allNeedRefit,
            boolean airThreat, boolean missileThreat) {
        // When the air anchor is the reference ship itself, the distance is 0, so an air threat
        // near the wing switches it to AIR_DEFENSE regardless of air bias.
        boolean referenceAtAnchor = reference != null && airAnchor != null
                && airAnchor.getLocation() != null
                && FighterMotion.distance(reference.getLocation(), airAnchor.getLocation()) <= InterceptorAiTuning.AIR_DEFENSE_SELF_RADIUS;
        // Only a non-fighter, non-drone ship that did not come from the fallback search counts as
        // committed progress that resists the air bias.
        boolean shipProgressTarget = actionMode == WingActionMode.ATTACK_SHIP
                && target instanceof ShipAPI ship
                && !ship.isFighter() && !ship.isDrone()
                && plan.targetSource != 2;
        return desiredActionMode(motherShip != null, allNeedRefit, pullback,
                airThreat, airBiased, referenceAtAnchor, shipProgressTarget,
                missileThreat);
    }

    static WingActionMode desiredActionMode(boolean hasMother,
            boolean allNeedRefit, boolean pullback, boolean airThreat, boolean airBiased,
            boolean referenceAtAnchor) {
        // Shorter overloads fill the missing flags with false, meaning no ship commitment and no
        // missile threat.
        return desiredActionMode(hasMother, allNeedRefit, pullback, airThreat, airBiased, referenceAtAnchor, false);
    }

    /// A wing committed to a hostile ship is not pulled into air defense by
    /// its air bias alone; an air threat near its anchor still switches it.
    static WingActionMode desiredActionMode(boolean hasMother,
            boolean allNeedRefit, boolean pullback, boolean airThreat, boolean airBiased,
            boolean referenceAtAnchor, boolean shipProgressTarget) {
        return desiredActionMode(hasMother, allNeedRefit, pullback, airThreat, airBiased, referenceAtAnchor, shipProgressTarget, false);
    }

    /// Priority: no mothership, refit, pullback, missile hold, air threat,
    /// otherwise attack.
    static WingActionMode desiredActionMode(boolean hasMother,
            boolean allNeedRefit, boolean pullback, boolean airThreat, boolean airBiased,
            boolean referenceAtAnchor, boolean shipProgressTarget,
            boolean missileThreat) {
        // Worked case: a mothership is present with no refit, pullback or missiles, an air threat
        // is present, and the wing is air-biased but committed to a ship and away from its anchor.
        // The result is ATTACK_SHIP.
        if (!hasMother) return WingActionMode.ATTACK_SHIP;
        if (allNeedRefit) return WingActionMode.RETURN;
        if (pullback) return WingActionMode.CARRIER_GUARD;
        if (missileThreat) return WingActionMode.AIR_DEFENSE;
        if (airThreat && ((airBiased && !shipProgressTarget) || referenceAtAnchor)) {
            return WingActionMode.AIR_DEFENSE;
        }
        return WingActionMode.ATTACK_SHIP;
    }

    static float actionModeDelay(WingActionMode current, WingActionMode desired) {
        // Guard and return always switch immediately. Leaving guard or air defense for attack
        // waits the exit delay, and every other switch, such as attack to air defense, waits the
        // enter delay.
        if (desired == WingActionMode.CARRIER_GUARD || desired == WingActionMode.RETURN) return 0f;
        if ((current == WingActionMode.CARRIER_GUARD
                || current == WingActionMode.AIR_DEFENSE)
                && desired == WingActionMode.ATTACK_SHIP) {
            return InterceptorAiTuning.ACTION_MODE_EXIT_SECONDS;
        }
        return InterceptorAiTuning.ACTION_MODE_ENTER_SECONDS;
    }

    /// Mode switch with a per-transition delay. Returns true only on the tick
    /// the stable candidate commits; target/orbit state resets are caller-owned.
    private boolean updateActionMode(WingActionMode desired) {
        // Time is counted in TICK steps per call, not in engine time. If the delay is three TICKs,
        // the third tick in a row that asks for the same mode commits it. Asking for a different
        // mode restarts the count.
        if (desired == actionMode) {
            candidate = null;
            candidateTime = 0f;
            return false;
        }
        if (candidate != desired) {
            candidate = desired;
            candidateTime = 0f;
        }
        candidateTime += InterceptorAiTuning.TICK;
        float delay = actionModeDelay(actionMode, desired);
        // The 0.0001 tolerance lets a sum of float TICK steps reach a delay it equals exactly.
        if (candidateTime < delay - 0.0001f) return false;

        WingActionMode previous = actionMode;
        actionMode = desired;
        candidate = null;
        candidateTime = 0f;
        try {
            HullmodLog.of(WingDirector.class).info("[star_dock_hullmods] 联队行动模式 wing="
                    + (wing == null ? "?" : wing.getWingId())
                    + " " + previous.label + "→" + desired.label);
        } catch (Throwable ignored) { }
        return true;
    }

    /**
     * An empty wing returns false, so RETURN is never chosen for a wing with no members.
     */
    private boolean allNeedRefit() {
        if (members.isEmpty()) return false;
        for (int i = 0; i < members.size(); i++) {
            if (!InterceptorRefit.needsRearm(members.get(i))) return false;
        }
        return true;
    }

    /// True when a Frost member's slash system is active or ready to activate.
    private boolean frostSlashReady() {
        // A member qualifies by its hull id containing "frost" in any case, or by its hull name
        // containing the text shown. It also needs the named slash system. An error while reading
        // one member skips only that member.
        for (int i = 0; i < members.size(); i++) {
            ShipAPI member = members.get(i);
            if (member == null) continue;
            String hullId = null;
            String hullName = null;
            try {
                hullId = member.getHullSpec() == null
                        ? null : member.getHullSpec().getHullId();
                hullName = member.getHullSpec() == null
                        ? null : member.getHullSpec().getHullName();
            } catch (Throwable ignored) { }
            boolean frost = hullId != null && hullId.toLowerCase(Locale.ROOT).contains("frost")
                    || hullName != null && hullName.contains("霜冻");
            if (!frost) continue;
            try {
                ShipSystemAPI system = member.getSystem();
                if (system == null || !"diableavionics_slash".equals(system.getId())) {
                    continue;
                }
                // A system that is already active or on counts as ready. One on cooldown or out of
                // ammo is skipped before canBeActivated is asked.
                if (system.isActive() || system.isOn()) return true;
                if (system.getCooldownRemaining() > 0f || system.isOutOfAmmo()) {
                    continue;
                }
                if (system.canBeActivated()) return true;
            } catch (Throwable ignored) { }
        }
        return false;
    }

    // ─── members / identity / range ───────────────────────────

    private void refreshMembers() {
        // Members that are unusable, flagged returning, or landing lose their slot in this same
        // pass. Assignment here still sees the previous refresh's nominal count, because the count
        // is recomputed after the loop.
        members.clear();
        List<ShipAPI> refs = null;
        try { refs = wing.getWingMembers(); } catch (Throwable ignored) { }
        if (refs != null) {
            for (int i = 0; i < refs.size(); i++) {
                ShipAPI member = refs.get(i);
                if (member != null && CombatTargets.isUsableShipTarget(member)) {
                    if (!returning.containsKey(member) && !landingOrReturning(member)) {
                        members.add(member);
                        if (!slotOf.containsKey(member)) assignSlot(member);
                    } else {
                        // Returning/landing members vacate their formation slot
                        // immediately so a replacement can fill it.
                        clearSlot(member);
                    }
                } else {
                    clearSlot(member);
                }
            }
        }
        // Frees the slots of ships that no longer appear in the wing list at all, which the loop
        // above never visits.
        if (!slotOf.isEmpty()) {
            Iterator<Map.Entry<ShipAPI, Integer>> it = slotOf.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<ShipAPI, Integer> entry = it.next();
                if (!members.contains(entry.getKey())) {
                    slotUsed[entry.getValue()] = false;
                    it.remove();
                    memberVersion++;
                }
            }
        }
        int count = computeNominalCount();
        if (count != nominalCount) {
            nominalCount = count;
            memberVersion++;
        }
    }

    private boolean landingOrReturning(ShipAPI member) {
        // A null member counts as landing, so it is never added.
        if (member == null) return true;
        return member.isLanding() || member.isFinishedLanding();
    }

    private void assignSlot(ShipAPI member) {
        // Prefers the lowest free slot within the nominal count, then any free slot up to
        // WING_MAX_MEMBERS. For example, with a nominal count of 3 and slots 0 to 2 taken, a
        // fourth member gets slot 3 from the second loop.
        int active = Math.min(nominalCount, InterceptorAiTuning.WING_MAX_MEMBERS);
        for (int i = 0; i < active; i++) {
            if (!slotUsed[i]) {
                slotUsed[i] = true;
                slotOf.put(member, i);
                memberVersion++;
                return;
            }
        }
        for (int i = 0; i < InterceptorAiTuning.WING_MAX_MEMBERS; i++) {
            if (!slotUsed[i]) {
                slotUsed[i] = true;
                slotOf.put(member, i);
                memberVersion++;
                return;
            }
        }
        // All slots taken: the member gets no formation slot.
    }

    private void clearSlot(ShipAPI member) {
        if (member == null) return;
        Integer slot = slotOf.remove(member);
        if (slot == null) return;
        // An out-of-range index is dropped from the map without touching the flags or the version.
        if (slot < 0 || slot >= slotUsed.length) return;
        slotUsed[slot] = false;
        memberVersion++;
    }

    void noteReturning(ShipAPI member) {
        // The member is removed from members at once, so reads later in the same frame already
        // skip it. It stays excluded until noteActive.
        if (member == null) return;
        returning.put(member, Boolean.TRUE);
        clearSlot(member);
        members.remove(member);
    }

    void noteActive(ShipAPI member) {
        // Only lifts the flag. The member rejoins, and gets a slot, on the next refreshMembers.
        if (member == null) return;
        returning.remove(member);
    }

    private int computeNominalCount() {
        // A positive fighter count from the wing spec wins over the live member count, so the
        // formation keeps room for lost fighters. Either value is passed through
        // WingFormation.slotCount.
        int count = members.size();
        try {
            FighterWingSpecAPI spec = wing.getSpec();
            if (spec != null && spec.getNumFighters() > 0) count = spec.getNumFighters();
        } catch (Throwable ignored) { }
        return WingFormation.slotCount(count);
    }

    private void updateSpacing() {
        // Spacing comes from the largest member's raw radius. maxMemberRadius clamps that radius
        // to at least 1 for the collision figure.
        float radius = 0f;
        for (int i = 0; i < members.size(); i++) {
            radius = Math.max(radius, members.get(i).getCollisionRadius());
        }
        maxMemberRadius = Math.max(1f, radius);
        spacing = WingFormation.spacingFor(radius);
        int count = nominalCount;
        // The layout is rebuilt only when the slot count changes or spacing moves by more than
        // 0.01. This also keeps the formation log line to real changes.
        boolean rebuilt = layout == null || layout.count() != count
                || Math.abs(spacing - layoutSpacing) > 0.01f;
        if (rebuilt) {
            layout = WingFormation.layout(count, spacing);
            layoutSpacing = spacing;
        }
        // Collision radius covers the farthest slot plus the largest member.
        float slotRadius = 0f;
        if (layout != null) {
            for (int i = 0; i < layout.count(); i++) {
                Vector2f offset = layout.slot(i);
                if (offset == null) continue;
                float oxy = (float) Math.sqrt(offset.x * offset.x + offset.y * offset.y);
                if (oxy > slotRadius) slotRadius = oxy;
            }
        }
        collisionRadius = slotRadius + maxMemberRadius;
        if (rebuilt) {
            try {
                String wingId = wing == null ? "?" : wing.getWingId();
                HullmodLog.of(WingDirector.class).info("[star_dock_hullmods] 联队阵形 wing="
                        + wingId + " count=" + count
                        + " spacing=" + String.format(Locale.ROOT, "%.1f", spacing)
                        + " radius=" + String.format(Locale.ROOT, "%.1f", collisionRadius));
            } catch (Throwable ignored) { }
        }
    }

    private ShipAPI resolveMotherShip() {
        // Three sources are tried in order: the wing's source ship, the ship owning the launch
        // bay, and the root mothership of the reference. The first one that passes
        // isUsableMotherShip wins, and null is returned if none does.
        try {
            ShipAPI source = wing.getSourceShip();
            if (CombatTargets.isUsableMotherShip(source)) return source;
        } catch (Throwable ignored) { }
        try {
            ShipAPI bayShip = wing.getSource() == null ? null : wing.getSource().getShip();
            if (CombatTargets.isUsableMotherShip(bayShip)) return bayShip;
        } catch (Throwable ignored) { }
        if (reference != null) {
            ShipAPI root = CombatTargets.motherShip(reference);
            if (CombatTargets.isUsableMotherShip(root)) return root;
        }
        return null;
    }

    private ShipAPI pickReference() {
        // The leader is used only while it is an active member. Otherwise the first member of this
        // frame's list is used.
        if (members.isEmpty()) return null;
        // Prefer the wing leader while it is an active member, else the first member.
        try {
            ShipAPI leader = wing.getLeader();
            if (leader != null && members.contains(leader)) return leader;
        } catch (Throwable ignored) { }
        return members.get(0);
    }

    private void initialize() {
        // Set even when there are no members. In that case the anchor stays at the origin with
        // heading 0 and is not recomputed later.
        initialized = true;
        if (members.isEmpty()) {
            anchor.set(0f, 0f);
            heading = 0f;
            return;
        }
        float cx = 0f, cy = 0f;
        for (int i = 0; i < members.size(); i++) {
            Vector2f loc = members.get(i).getLocation();
            if (loc != null) {
                cx += loc.x;
                cy += loc.y;
            }
        }
        anchor.set(cx / members.size(), cy / members.size());
        heading = members.get(0).getFacing();
        // Called here so the layout exists before the first sampling in this tick.
        updateSpacing();
        if (!weaponsLogged) {
            weaponsLogged = true;
            WeaponFacts.logLoadout(members.get(0), wing == null ? "?" : wing.getWingId());
        }
    }

    /// Accelerates the anchor toward the planned velocity at the wing's
    /// acceleration limit, pulls it toward the centroid of nearby members with
    /// working engines, and turns the heading at the wing's turn rate.
    private void updateAnchor(float amount) {
        // Does nothing until initialize has run, and while the wing has no members.
        if (!initialized || members.isEmpty()) return;
        Vector2f desiredVel = new Vector2f(plannerResult.dirX * plannerResult.speed, plannerResult.dirY * plannerResult.speed);
        float accel = wingAccel();
        Vector2f dv = new Vector2f(desiredVel.x - anchorVel.x, desiredVel.y - anchorVel.y);
        float len = dv.length();
        // The velocity change is capped per frame. For example, with an acceleration of 200 and a
        // frame of 0.05, a change of 25 is scaled down to 10.
        float maxStep = accel * Math.max(0f, amount);
        if (maxStep < 0f) maxStep = 0f;
        if (len > maxStep && len > 0.0001f) dv.scale(maxStep / len);
        anchorVel.x += dv.x;
        anchorVel.y += dv.y;
        anchor.x += anchorVel.x * amount;
        anchor.y += anchorVel.y * amount;

        // Only members within spacing times FORMATION_COHESION_MULT of the anchor, and with
        // working engines, pull the anchor toward their centroid. Stragglers do not drag it back.
        float follow = spacing * InterceptorAiTuning.FORMATION_COHESION_MULT;
        float wx = 0f, wy = 0f, wn = 0f;
        for (int i = 0; i < members.size(); i++) {
            ShipAPI member = members.get(i);
            if (engineDisabled(member)) continue;
            Vector2f location = member.getLocation();
            if (location == null || FighterMotion.distanceSq(anchor, location) > follow * follow) continue;
            wx += location.x;
            wy += location.y;
            wn++;
        }
        if (wn > 0f) {
            wx /= wn;
            wy /= wn;
            // The blend is capped at 1, so a long frame moves the anchor at most onto the
            // centroid, never past it.
            float blend = Math.min(1f, InterceptorAiTuning.FORMATION_COHESION_GAIN * Math.max(0f, amount));
            anchor.x += (wx - anchor.x) * blend;
            anchor.y += (wy - anchor.y) * blend;
        }
        float turn = wingTurnRate();
        float delta = FighterMotion.signedAngleDiff(heading, plannerResult.heading);
        float adjust = turn * Math.max(0f, amount);
        // Turns by the shorter signed angle, limited to the turn rate times the frame time, and
        // then normalized.
        if (Math.abs(delta) > adjust) delta = delta > 0f ? adjust : -adjust;
        heading = FighterMotion.normalizeAngle(heading + delta);
    }

    /// The slowest member's speed (ignoring members with disabled engines).
    private float wingMaxSpeed() {
        // Non-finite or non-positive speeds are skipped. If no member qualifies, the result is 0.
        float speed = Float.MAX_VALUE;
        for (int i = 0; i < members.size(); i++) {
            ShipAPI member = members.get(i);
            if (engineDisabled(member)) continue;
            float value = member.getMaxSpeed();
            if (FighterMotion.isFinite(value) && value > 0f) speed = Math.min(speed, value);
        }
        return speed == Float.MAX_VALUE ? 0f : speed;
    }

    private float wingAccel() {
        // Falls back to FORMATION_FALLBACK_ACCEL when no working member reports a finite positive
        // acceleration.
        float value = Float.MAX_VALUE;
        for (int i = 0; i < members.size(); i++) {
            ShipAPI member = members.get(i);
            if (engineDisabled(member)) continue;
            float out = member.getAcceleration();
            if (FighterMotion.isFinite(out) && out > 0f) value = Math.min(value, out);
        }
        return value == Float.MAX_VALUE ? InterceptorAiTuning.FORMATION_FALLBACK_ACCEL : value;
    }

    private float wingTurnRate() {
        // Falls back to FORMATION_FALLBACK_TURN_RATE when no working member reports a finite
        // positive turn rate.
        float value = Float.MAX_VALUE;
        for (int i = 0; i < members.size(); i++) {
            ShipAPI member = members.get(i);
            if (engineDisabled(member)) continue;
            float out = member.getMaxTurnRate();
            if (FighterMotion.isFinite(out) && out > 0f) value = Math.min(value, out);
        }
        return value == Float.MAX_VALUE ? InterceptorAiTuning.FORMATION_FALLBACK_TURN_RATE : value;
    }

    private static boolean engineDisabled(ShipAPI ship) {
        // A null ship, or an error while reading the engine controller, counts as engines working.
        try {
            return ship != null && ship.getEngineController() != null
                    && ship.getEngineController().isDisabled();
        } catch (Throwable missing) {
            return false;
        }
    }

    /// Station point behind the ship: 1.2 collision radii plus 80 units
    /// back along its stern line.
    private Vector2f stationPoint(ShipAPI carrier) {
        // Worked example: with a collision radius of 100, the offset is 100 × 1.2 + 80 = 200
        // units, placed straight behind the ship's facing. The radius is clamped to at least 1.
        Vector2f location = carrier.getLocation();
        float collision = Math.max(1f, carrier.getCollisionRadius());
        float offset = collision * 1.2f + 80f;
        Vector2f back = FighterMotion.unit(carrier.getFacing() + 180f);
        return new Vector2f(location.x + back.x * offset, location.y + back.y * offset);
    }

    /// Carrier-guard station point: the slot for this wing's index among the
    /// carrier's wings, rotated with the carrier's current facing.
    private Vector2f guardCenterPoint(ShipAPI carrier) {
        // A wing not found among the carrier's wings uses index 0. A missing or empty wing list
        // counts as a total of 1.
        if (carrier == null || carrier.getLocation() == null) return new Vector2f(anchor);
        List<FighterWingAPI> all = carrierWings(carrier);
        int total = all == null || all.isEmpty() ? 1 : all.size();
        int index = 0;
        if (all != null) {
            for (int i = 0; i < all.size(); i++) if (all.get(i) == wing) { index = i; break; }
        }
        CarrierFormation.Slot slot = CarrierFormation.slot(
                index, total, Math.max(1f, carrier.getCollisionRadius()), collisionRadius);
        Vector2f forward = FighterMotion.unit(carrier.getFacing());
        Vector2f right = FighterMotion.unit(carrier.getFacing() + 90f);
        // Converts the slot's forward and lateral offsets from the carrier's own axes into world
        // space. Lateral uses facing plus 90 degrees.
        return new Vector2f(
                carrier.getLocation().x + forward.x * slot.forward + right.x * slot.lateral,
                carrier.getLocation().y + forward.y * slot.forward + right.y * slot.lateral);
    }

    private static List<FighterWingAPI> carrierWings(ShipAPI carrier) {
        // Returns null both for a null carrier and for an error, and guardCenterPoint treats both
        // the same way.
        try { return carrier == null ? null : carrier.getAllWings(); } catch (Throwable ignored) { return null; }
    }

    // ─── defense ship resolution ─────────────────────────────

    /// The friendly ship to defend against air threats, if any.
    private ShipAPI chooseAirAnchor(CombatEngineAPI engine, int owner) {
        // Returns null unless an air threat is within AIR_DEFENSE_ANCHOR_RADIUS of the reference
        // ship. tick may then override the result with the reference itself.
        if (reference == null || reference.getLocation() == null) return null;
        Vector2f refLoc = reference.getLocation();
        // No air threat near the wing: no anchor.
        if (!WingTargeting.hasAirThreatNear(engine, refLoc, InterceptorAiTuning.AIR_DEFENSE_ANCHOR_RADIUS, owner)) return null;
        // Prefer the mothership when it is close and itself under air threat;
        // otherwise choose the nearest friendly non-fighter ship under air threat.
        if (motherShip != null && motherShip.getLocation() != null
                && FighterMotion.distance(refLoc, motherShip.getLocation()) <= InterceptorAiTuning.AIR_DEFENSE_ANCHOR_RADIUS
                && WingTargeting.hasAirThreatNear(engine, motherShip.getLocation(), InterceptorAiTuning.AIR_DEFENSE_INTERCEPT_RADIUS, owner)) {
            return motherShip;
        }
        ShipAPI best = null;
        float bestDistance = Float.MAX_VALUE;
        try {
            // Scans nearby friendly ships that are alive, not hulks, and not fighters or drones,
            // and keeps the closest one that has an air threat near it.
            Iterator<Object> iterator = CombatQueries.nearby(engine.getShipGrid(), refLoc, InterceptorAiTuning.AIR_DEFENSE_ANCHOR_RADIUS);
            while (iterator != null && iterator.hasNext()) {
                Object obj = iterator.next();
                if (!(obj instanceof ShipAPI ship)) continue;
                if (ship == null || ship == reference || !ship.isAlive() || ship.isHulk()) continue;
                if (ship.getOwner() != owner || ship.isFighter() || ship.isDrone()) continue;
                if (!WingTargeting.hasAirThreatNear(engine, ship.getLocation(), InterceptorAiTuning.AIR_DEFENSE_INTERCEPT_RADIUS, owner)) continue;
                float distance = FighterMotion.distance(refLoc, ship.getLocation());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = ship;
                }
            }
        } catch (Throwable ignored) { }
        // If no threatened ship is found, the mothership is still used when it lies within the
        // anchor radius, even without a threat near it.
        if (best == null && motherShip != null && motherShip.getLocation() != null
                && FighterMotion.distance(refLoc, motherShip.getLocation()) <= InterceptorAiTuning.AIR_DEFENSE_ANCHOR_RADIUS) {
            return motherShip;
        }
        return best;
    }

    // ─── getters (plan + slot geometry + members) ─────────────

    WingPlan plan() {
        // Returns the live object, which changes on every later frame and tick.
        return plan;
    }

    WingActionMode actionMode() {
        return actionMode;
    }

    CombatEntityAPI target() {
        return target;
    }

    void clearTarget() {
        // plan.target still shows the old target until the next publishPlan.
        targeting.reset();
        target = null;
    }

    /// The wing's effective attack range: the farthest member engagement
    /// range, cached per member version for half a second.
    float effectiveRange() {
        // The cached value is reused while no member or slot change has happened and less than
        // RANGE_RECHECK_SECONDS of engine time has passed. publishPlan calls this every frame, so
        // most calls hit the cache.
        float engineTime = FighterMotion.engineTime();
        if (rangeVersion == memberVersion && engineTime - rangeCheckedAt < InterceptorAiTuning.RANGE_RECHECK_SECONDS) {
            return effectiveRange;
        }
        try {
            // Worked example: members reporting 300 and 450 give 450. If every value is 0 or
            // non-finite, DEFAULT_WEAPON_RANGE is used instead.
            float bestRange = 0f; // farthest-fire member
            for (int i = 0; i < members.size(); i++) {
                float value = WeaponFacts.engagementRange(members.get(i), InterceptorAiTuning.DEFAULT_WEAPON_RANGE);
                if (FighterMotion.isFinite(value)) bestRange = Math.max(bestRange, value);
            }
            effectiveRange = bestRange > 0f ? bestRange : InterceptorAiTuning.DEFAULT_WEAPON_RANGE;
        } catch (Throwable ignored) {
            effectiveRange = InterceptorAiTuning.DEFAULT_WEAPON_RANGE;
        }
        rangeVersion = memberVersion;
        rangeCheckedAt = engineTime;
        return effectiveRange;
    }

    Vector2f slotFor(ShipAPI s) {
        // Returns null for a ship without a slot, or before any layout exists.
        Integer slot = slotOf.get(s);
        if (slot == null || layout == null) return null;
        // Guarding with no target: slots sit around the carrier-side station,
        // facing with the carrier.
        if (actionMode == WingActionMode.CARRIER_GUARD
                && target == null && motherShip != null && motherShip.getLocation() != null) {
            Vector2f center = guardCenterPoint(motherShip);
            float guardHeading = motherShip.getFacing();
            return WingFormation.world(center, guardHeading, layout.slot(slot));
        }
        return WingFormation.world(anchor, heading, layout.slot(slot));
    }

    int slotIndex(ShipAPI member) {
        // Returns -1 for a ship without a slot.
        Integer s = slotOf.get(member);
        return s == null ? -1 : s;
    }

    private float wingMaxRange() {
        // Starts from combatRange and folds in each member's wing range through
        // WingTargeting.maxRange, skipping non-finite values.
        float range = combatRange;
        for (int i = 0; i < members.size(); i++) {
            ShipAPI member = members.get(i);
            if (member == null || member.getWing() == null) continue;
            float value = member.getWing().getRange();
            if (FighterMotion.isFinite(value)) range = WingTargeting.maxRange(range, value);
        }
        return range;
    }

    float arriveDistance() {
        // Never below 8 units, however tight the spacing.
        return Math.max(8f, spacing * InterceptorAiTuning.FORMATION_ARRIVE_FRACTION);
    }

    float rejoinDistance() {
        // Never below 32 units, however tight the spacing.
        return Math.max(32f, spacing * InterceptorAiTuning.FORMATION_REJOIN_MULT);
    }

    /// Per-member aim point: the target itself, unless the target is a
    /// missile moving away from us — then a point 300 units along the wing
    /// heading (don't chase an outbound missile).
    Vector2f aimPoint(ShipAPI member) {
        // Returns null when the member or its location is missing.
        Vector2f location = member == null ? null : member.getLocation();
        if (location == null) return null;
        if (target != null && target.getLocation() != null) {
            if (target instanceof MissileAPI && target.getVelocity() != null) {
                Vector2f vector = new Vector2f(location.x - target.getLocation().x,
                        location.y - target.getLocation().y);
                // A negative dot product of the missile's velocity with the vector from the
                // missile to the member means the missile is moving away from this member.
                if (Vector2f.dot(target.getVelocity(), vector) < 0f) {
                    return FighterMotion.polar(location, InterceptorAiTuning.ROUTE_AIM_POINT_DISTANCE, heading);
                }
            }
            // Returns a copy, so callers can change it without moving the target.
            return new Vector2f(target.getLocation());
        }
        return FighterMotion.polar(location, InterceptorAiTuning.ROUTE_AIM_POINT_DISTANCE, heading);
    }

    float aimAngle(ShipAPI member) {
        Vector2f aim = aimPoint(member);
        // Falls back to the formation heading when there is no aim point.
        if (aim == null || member == null || member.getLocation() == null) return heading;
        return FighterMotion.angleTo(member.getLocation(), aim);
    }

    /// Danger level at a member's position.
    float dangerAt(ShipAPI member) {
        // Uses the danger level through the same 0 to 3 mapping as dangerLevel. Unlike the
        // formation-level queries, it is never switched off by the mode.
        if (member == null || member.getLocation() == null) return 0f;
        return dangerLevel(member.getOwner(), member.getLocation().x, member.getLocation().y);
    }

    /// Raw danger level at a member's position.
    float dangerAtRaw(ShipAPI member) {
        // Same mapping as dangerAt, but reads levelForRaw. Any level other than 1, 2 or 3 gives 0.
        if (member == null || member.getLocation() == null) return 0f;
        int level = danger.levelForRaw(member.getOwner(),
                member.getLocation().x, member.getLocation().y);
        if (level == 3) return 3f;
        if (level == 2) return 2f;
        if (level == 1) return 1f;
        return 0f;
    }

    int nominalCount() {
        return nominalCount;
    }

    float spacing() {
        return spacing;
    }

    float collisionRadius() {
        return collisionRadius;
    }

    ShipAPI motherShip() {
        return motherShip;
    }

    int owner() {
        // Returns -1 while the wing has no reference ship.
        return reference == null ? -1 : reference.getOwner();
    }

    /// Formation origin: the anchor, or the carrier-side guard station while
    /// guarding with no target.
    Vector2f formationCenter() {
        // Returns a new vector in both branches, so callers cannot move the anchor through it.
        if (actionMode == WingActionMode.CARRIER_GUARD
                && target == null && motherShip != null && motherShip.getLocation() != null) {
            return guardCenterPoint(motherShip);
        }
        return new Vector2f(anchor);
    }

    WingFormation.Layout layout() {
        return layout;
    }

    /**
     * Frees all slots and targets, and sets rangeVersion to -1 so the next effectiveRange call
     * recomputes. initialized is cleared so the next tick re-centres the anchor. The one-time log
     * flags, spacing, nominal count and danger field are left as they are.
     */
    void clear() {
        members.clear();
        slotOf.clear();
        returning.clear();
        for (int i = 0; i < slotUsed.length; i++) slotUsed[i] = false;
        targeting.reset();
        layout = null;
        layoutSpacing = -1f;
        memberVersion++;
        rangeVersion = -1;
        initialized = false;
        actionMode = WingActionMode.ATTACK_SHIP;
        target = null;
        motherShip = null;
        airAnchor = null;
        reference = null;
        prevDirX = 0f;
        prevDirY = 0f;
        lastFrame = Float.NaN;
        lastTick = InterceptorAiTuning.NEVER_TIME;
        tierLatch.reset();
        stopCooldownHold();
        holdPoint.set(0f, 0f);
        anchorVel.set(0f, 0f);
        candidate = null;
        candidateTime = 0f;
        orbitDir = 0;
        hasEscapePoint = false;
        escapeBudget = InterceptorAiTuning.DANGER_ESCAPE_MAX;
        plan.escaping = false;
        plan.escapeReady = false;
        plan.why = 0;
        plan.dangerTier = 0;
        plan.moveMode = WingMoveMode.SAFE;
        plan.escapeAge = 0f;
        plan.mediumCommit = false;
        plan.alive = false;
        plan.target = null;
        // The plan is left dead and braking until a tick finds a reference again.
        plan.brake = true;
    }

    private void publishPlan() {
        // Runs every frame after updateAnchor, so the published anchor, velocity and heading never
        // lag the integration. The mode and target fields mirror the director's own fields, so a
        // clearTarget between ticks is visible at once.
        plan.anchor.set(anchor);
        plan.velocity.set(anchorVel);
        plan.heading = heading;
        plan.actionMode = actionMode;
        plan.target = target;
        plan.motherShip = motherShip;
        plan.effectiveRange = effectiveRange();
        plan.maxRange = wingMaxRange();
        plan.nominalCount = nominalCount;
        plan.spacing = spacing;
    }
}
