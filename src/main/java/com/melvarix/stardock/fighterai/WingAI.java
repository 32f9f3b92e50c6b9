/*
 * Flies one fighter as its ship AI, replacing the game's default AI. On each frame, advance first
 * sends landing fighters, ordered returns, retreats and rearm needs to the InterceptorRefit
 * helper. Otherwise it registers the fighter as active with the wing's shared WingDirector from
 * the BattleState and reads that director's plan, slot and aim angle. Next it runs the shield, the
 * ship system and any separate phase system. It then steers toward the slot, offset by avoidance
 * and separation pushes refreshed about every 0.1 s. Telemetry goes out under its own 0.1 s
 * throttle, and its failures are swallowed so they cannot disturb flight.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.melvarix.stardock.support.HullmodLog;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

final class WingAI implements ShipAIPlugin {
    private final ShipAPI ship;
    private final WingAiProfile profile;
    private final ShipAIConfig config = new ShipAIConfig();
    private final ShipwideAIFlags flags = new ShipwideAIFlags();
    private final InterceptorRefit refit;
    private final ShieldControl shieldControl = new ShieldControl();
    private final WingSystemAI systemAI = new WingSystemAI();
    private final WingSystemAI phaseAI = new WingSystemAI();
    private final FriendlySeparation separation = new FriendlySeparation();
    private final WingAvoidance avoidance = new WingAvoidance();
    private final RouteTelemetry telemetry = new RouteTelemetry();
    /**
     * True when the profile is air-biased or the wing spec carries an interceptor tag. It is
     * passed with the wing to directorFor in both advance and forceCircumstanceEvaluation.
     */
    private final boolean airBiased;

    /**
     * Last mother ship that passed the usability check, kept so a frame where the live lookup
     * fails still has a carrier. It is cleared once it also fails.
     */
    private ShipAPI motherShipMemory;

    /**
     * Null until the first defensive wander. The timer counts down by frame time, and the flip
     * flag alternates the sign of each heading step.
     */
    private Float wanderHeading;
    private float wanderHeadingTimer;
    private boolean wanderHeadingFlip;

    /**
     * Engine-time stamps of the last separation refresh and the last telemetry publish, each
     * compared against a 0.0999 s throttle.
     */
    private float lastSepTime = InterceptorAiTuning.NEVER_TIME;
    private float lastTelemetryTime = InterceptorAiTuning.NEVER_TIME;
    /**
     * Offsets cached between refreshes, so frames in between reuse the last pushes. While null,
     * moveSlot adds no push for them.
     */
    private Vector2f sepDir;
    private Vector2f avoidDir;
    /**
     * Copied from the separation helper at each refresh so that telemetry can report them.
     */
    private int sepNeighbors;
    private int sepOverlaps;
    private int sepOverlapsWing;

    private final RejoinFacingPolicy rejoinPolicy = new RejoinFacingPolicy();
    /**
     * Rejoin side last accepted from the director. Only 1 or -1 is ever stored; it starts at 0 and
     * is handed back to the director on each rejoin call.
     */
    private int lowSide;

    /**
     * Set after the first probe log line, so each instance writes that line once.
     */
    private boolean telemetryLogged;

    WingAI(ShipAPI ship, WingAiProfile profile) {
        this.ship = ship;
        this.profile = profile;
        this.airBiased = profile.airBiased
                || (ship.getWing() != null
                        && WingAiPicker.isInterceptorTagged(ship.getWing().getSpec()));
        this.refit = new InterceptorRefit(profile.label);
        logTakeoverOnce(ship, profile);
    }

    @Override
    public void advance(float amount) {
        // While the profile is switched off, every frame clears this ship's telemetry and hands
        // the ship back to the default AI.
        if (!profile.enabled()) {
            telemetry.clear(ship);
            if (ship != null) ship.resetDefaultAI();
            return;
        }
        CombatEngineAPI engine = FighterMotion.engine();
        if (engine == null || ship == null) return;
        // This comes before the usability and in-play checks below, so a landed or landing fighter
        // is still flown by the refit helper even if those checks would reject it.
        if (ship.isAlive() && !ship.isHulk()
                && (ship.isFinishedLanding() || ship.isLanding())) {
            refit.fly(ship, resolveMotherShip());
            return;
        }
        if (!CombatTargets.isUsableShipTarget(ship)) return;
        if (!FighterMotion.isInPlay(ship)) return;

        FighterWingAPI wing = ship.getWing();
        if (wing == null) return;
        BattleState state = BattleState.get(engine);
        if (state == null) return;
        WingDirector director = state.directorFor(wing, airBiased);
        if (director == null) return;

        ShipAPI motherShip = resolveMotherShip();

        // An explicit return order, or a landing the refit helper already holds, takes priority;
        // with neither, idle external refit state is cleared. Every return branch calls
        // noteReturning, and noteActive is reached only when none of them fires.
        FighterWingAPI.ReturningFighter ordered = InterceptorRefit.explicitOrder(ship);
        if (ordered == null && !refit.hasOrderedLanding()) {
            refit.clearExternalIfIdle();
        } else {
            director.noteReturning(ship);
            refit.flyOrdered(ship, motherShip, ordered);
            return;
        }
        // A landing that began without an explicit order or active refit is still flown home.
        if (!refit.isActive() && (ship.isFinishedLanding() || ship.isLanding())) {
            director.noteReturning(ship);
            refit.fly(ship, motherShip);
            return;
        }
        if (ship.isRetreating()) {
            director.noteReturning(ship);
            retreatFromBattlefield(engine, amount);
            return;
        }
        // The refit helper decides from the carrier's pull-back order and the rearm need whether
        // this frame goes home.
        boolean recalled = motherShip != null && motherShip.isPullBackFighters();
        refit.update(ship, motherShip, recalled, InterceptorRefit.needsRearm(ship));
        if (refit.wantsRefit()) {
            director.noteReturning(ship);
            refit.fly(ship, motherShip);
            return;
        }

        // The plan, aim angle and slot are read only after advanceFrame has run for this frame.
        director.noteActive(ship);
        director.advanceFrame(engine, amount);
        WingPlan plan = director.plan();
        float aimAngle = director.aimAngle(ship);
        // This early publish shares the 0.1 s throttle with the one at the end of the frame. A
        // later call in the same frame publishes over it, with the separation and the used slot.
        maybePublishTelemetry(plan, director, director.slotFor(ship), aimAngle, null);

        shieldControl.advance(ship);

        // The phase cloak gets its own WingSystemAI only when it is a different object from the
        // main system, so one system is never driven twice in a frame.
        ShipSystemAPI mainSystem = ship.getSystem();
        systemAI.advance(engine, ship, mainSystem, plan.target, amount);
        ShipSystemAPI phaseSystem = ship.getPhaseCloak();
        if (phaseSystem != null && phaseSystem != mainSystem) {
            phaseAI.advance(engine, ship, phaseSystem, plan.target, amount);
        }

        // With neither a carrier nor a target in the plan, the fighter leaves the battlefield.
        if (plan.motherShip == null && plan.target == null) {
            retreatFromBattlefield(engine, amount);
            return;
        }

        // Air-defense and carrier-guard modes are never forced home; every other mode is, once
        // shouldForceReturnToMother reports the fighter too far out.
        if (plan.actionMode != WingActionMode.AIR_DEFENSE
                && plan.actionMode != WingActionMode.CARRIER_GUARD
                && shouldForceReturnToMother(motherShip, plan, director)) {
            forceReturnToMother(motherShip, director);
            return;
        }

        WeaponFacts.ensureAutofire(ship);
        // A non-ship target, or none, sets the ship target to null. The setter is called only when
        // the value changes.
        ShipAPI shipTarget = (plan.target instanceof ShipAPI) ? (ShipAPI) plan.target : null;
        if (ship.getShipTarget() != shipTarget) ship.setShipTarget(shipTarget);

        Vector2f slot = director.slotFor(ship);
        if (slot == null) slot = plan.anchor;

        // With engines disabled the fighter can only turn, so it faces the aim angle and publishes
        // telemetry without a separation vector.
        if (engineDisabled(ship)) {
            InterceptorPilot.face(ship, aimAngle);
            maybePublishTelemetry(plan, director, slot, aimAngle, null);
            return;
        }

        float now = FighterMotion.engineTime();
        if (now - lastSepTime >= 0.0999f) {
            // The interval is clamped to 0.0001–0.2 s, so the rejoin policy never integrates a
            // long gap. For example, a 0.35 s gap feeds dt = 0.2.
            float dt = Math.min(0.2f,
                    Math.max(0.0001f, now - lastSepTime));
            lastSepTime = now;
            sepDir = separation.update(
                    engine, ship, ship.getWing(), FighterMotion.unit(aimAngle));
            sepNeighbors = separation.neighbors();
            sepOverlaps = separation.overlaps();
            sepOverlapsWing = separation.overlapsWing();

            avoidDir = avoidance.update(
                    engine, state, director, ship, plan.target);

            // The probe uses the fresh offsets so the rejoin policy sees the real steering point.
            // A target distance of -1 means there is no located target.
            Vector2f probe = moveSlot(slot, avoidDir, sepDir);
            float slotErr = FighterMotion.distance(ship.getLocation(), probe);
            float targetDist = (plan.target == null
                    || plan.target.getLocation() == null) ? -1f
                    : FighterMotion.distance(
                            ship.getLocation(), plan.target.getLocation());
            rejoinPolicy.update(dt, slotErr,
                    director.rejoinDistance(), targetDist, plan.effectiveRange);
        }

        // The danger level at the ship picks a move mode, and that mode decides whether the
        // fighter may stop and sets its speed floor.
        WingMoveMode memberMode = MemberMoveGate.modeFor(
                director.dangerAt(ship), director.ignoresDanger());
        boolean mayStop = MemberMoveGate.canStop(memberMode);
        float floorFraction = MemberMoveGate.floorFraction(memberMode);

        Vector2f moveSlot = moveSlot(slot, avoidDir, sepDir);
        // When the fighter may not stop and the policy wants nose-first flight, the goal is
        // shifted 120 units sideways toward the low side. Director answers other than ±1 keep the
        // previous side, and a null unit vector leaves the goal unshifted.
        if (!mayStop && rejoinPolicy.noseToSlot()) {
            int side = director.rejoinLowSide(ship, slot, lowSide);
            if (side == 1 || side == -1) {
                lowSide = side;
            }
            Vector2f unit = MemberMoveGate.sideUnit(
                    ship.getLocation().x, ship.getLocation().y,
                    slot.x, slot.y, lowSide);
            if (unit != null) {
                moveSlot = new Vector2f(
                        moveSlot.x + unit.x * 120f,
                        moveSlot.y + unit.y * 120f);
            }
        }

        // The fighter brakes only if it may stop, the plan asks for braking, and it is within the
        // arrive distance. The check uses squared distance: with arrive 50, distSq must be at most
        // 2500.
        float arrive = director.arriveDistance();
        float distSq = FighterMotion.distanceSq(ship.getLocation(), moveSlot);
        if (mayStop && plan.brake && distSq <= arrive * arrive) {
            InterceptorPilot.brake(ship, aimAngle);
        } else if (rejoinPolicy.noseToSlot()) {
            InterceptorPilot.flyToNoseFirst(
                    ship, moveSlot, plan.velocity, arrive, floorFraction);
        } else {
            InterceptorPilot.flyToFacing(
                    ship, moveSlot, aimAngle, plan.velocity, arrive,
                    floorFraction);
        }
        // The last publish of the frame carries the separation vector and the slot actually used,
        // and it overwrites the early publish.
        systemAI.holdSlashFacing(ship);
        maybePublishTelemetry(plan, director, slot, aimAngle, sepDir);
    }

    /**
     * A null slot counts as the origin. Each direction is scaled by its tuning push, and a new
     * vector is returned so the director's slot is never modified.
     */
    private static Vector2f moveSlot(Vector2f slot, Vector2f avoidDir,
            Vector2f sepDir) {
        float x = slot == null ? 0f : slot.x;
        float y = slot == null ? 0f : slot.y;
        if (avoidDir != null) {
            x += avoidDir.x * InterceptorAiTuning.WING_AVOID_PUSH;
            y += avoidDir.y * InterceptorAiTuning.WING_AVOID_PUSH;
        }
        if (sepDir != null) {
            x += sepDir.x * InterceptorAiTuning.WING_SEPARATION_PUSH;
            y += sepDir.y * InterceptorAiTuning.WING_SEPARATION_PUSH;
        }
        return new Vector2f(x, y);
    }

    private void maybePublishTelemetry(WingPlan plan, WingDirector director,
            Vector2f slot, float aimAngle, Vector2f sep) {
        float now = FighterMotion.engineTime();
        // This publishes if at least 0.0999 s have passed or if the time equals the last publish.
        // For example, after a publish at 5.00, a second call at 5.00 passes, one at 5.05 is
        // skipped, and one at 5.10 passes.
        if (now - lastTelemetryTime < 0.0999f && now != lastTelemetryTime) return;
        lastTelemetryTime = now;
        publishTelemetry(plan, director, slot, aimAngle, sep);
    }

    private void publishTelemetry(WingPlan plan, WingDirector director,
            Vector2f slot, float aimAngle, Vector2f sep) {
        try {
            float arriveDist = director.arriveDistance();
            // A parked fighter (braking plan, inside the arrive distance of its slot) reports no
            // travel direction; any other fighter reports the unit vector from itself to the slot.
            boolean parked = plan != null && plan.brake && slot != null
                    && ship.getLocation() != null
                    && FighterMotion.distanceSq(
                            ship.getLocation(), slot) <= arriveDist * arriveDist;
            Vector2f dir = (parked || slot == null || ship.getLocation() == null)
                    ? null
                    : EvadeGeometry.unit(EvadeGeometry.sub(slot, ship.getLocation()));
            float tdist = (plan.target == null
                    || plan.target.getLocation() == null) ? -1f
                    : FighterMotion.distance(ship.getLocation(),
                            plan.target.getLocation());
            telemetry.fill(ship, plan, director.slotIndex(ship), slot,
                    arriveDist, director.rejoinDistance(), tdist, dir,
                    FighterMotion.unit(aimAngle), sep,
                    sepNeighbors, sepOverlaps, sepOverlapsWing,
                    rejoinPolicy.noseToSlot(),
                    director.dangerAt(ship), director.dangerAtRaw(ship));
            telemetry.publish(ship);
            // The one-time probe line records whether the ship's custom data holds the route key
            // after publishing.
            if (!telemetryLogged && RouteTelemetry.enabledForProbe()) {
                telemetryLogged = true;
                boolean dataNull = ship.getCustomData() == null;
                boolean hasKey = !dataNull && ship.getCustomData().containsKey(
                        "star_dock_route_t");
                HullmodLog.of(WingAI.class).info("[star_dock_hullmods] 遥测已发布 wing="
                        + (ship.getWing() == null || ship.getWing().getSpec() == null
                                ? "?" : ship.getWing().getSpec().getId())
                        + " mode=" + plan.actionMode.label
                        + " danger=" + director.dangerAt(ship)
                        + " enabled=" + RouteTelemetry.enabledForProbe()
                        + " dataNull=" + dataNull + " hasKey=" + hasKey);
            }
        } catch (Throwable ignored) {
            // Telemetry must never affect combat.
        }
    }

    /**
     * The fighter flies to the carrier matching its velocity. Without a director it faces the
     * carrier's heading and uses the SAFE mode's floor.
     */
    private void forceReturnToMother(ShipAPI motherShip, WingDirector director) {
        if (motherShip == null) return;
        float facing = (director == null) ? motherShip.getFacing() : director.aimAngle(ship);
        float floorFraction = (director == null)
                ? MemberMoveGate.floorFraction(WingMoveMode.SAFE)
                : forceReturnFloorFraction(director.dangerAt(ship), director.ignoresDanger());
        InterceptorPilot.flyToFacing(ship, motherShip.getLocation(),
                facing, motherShip.getVelocity(), InterceptorAiTuning.FORCE_RETURN_ARRIVE_DISTANCE, floorFraction);
    }

    /**
     * This uses the same danger-to-mode mapping as the member gate, so forced returns keep the
     * normal speed floor for that danger.
     */
    static float forceReturnFloorFraction(float dangerLevel, boolean ignoreDanger) {
        return MemberMoveGate.floorFraction(MemberMoveGate.modeFor(dangerLevel, ignoreDanger));
    }

    /**
     * Owner 1 retreats toward +y and every other owner toward -y. An unusable map height falls
     * back to wandering.
     */
    private void retreatFromBattlefield(CombatEngineAPI engine, float amount) {
        float mapHeight = engine.getMapHeight();
        if (!FighterMotion.isFinite(mapHeight) || mapHeight <= 0f) {
            wanderDefensively(amount);
            return;
        }
        float dirSign = ship.getOwner() == 1 ? 1f : -1f;
        float y = ship.getLocation().y;
        float half = mapHeight * 0.5f;
        // For example, with map height 10000 the half is 5000, so an owner-0 fighter at y = -5200
        // is out of the map.
        boolean outOfMap = dirSign > 0f ? y > half : y < -half;
        if (outOfMap) {
            // Once past the edge, the fighter is stopped and flagged as retreating only if it is
            // not flagged yet.
            if (!ship.isRetreating()) {
                FighterMotion.stopMoving(ship, null);
                ship.setRetreating(true, true);
            }
            return;
        }
        float retreatFacing = dirSign > 0f ? 90f : -90f;
        // The destination keeps the current x and lies past the map edge by the retreat margin.
        Vector2f dest = new Vector2f(ship.getLocation().x, dirSign * (half + InterceptorAiTuning.RETREAT_MARGIN));
        InterceptorPilot.retreatTo(ship, dest, retreatFacing);
    }

    /**
     * The first call holds the current facing. Each expiry then flips the sign of the step, so the
     * heading alternates between h and h + step: false becomes true and adds step, then true
     * becomes false and subtracts it.
     */
    private void wanderDefensively(float amount) {
        wanderHeadingTimer -= amount;
        if (wanderHeading == null || wanderHeadingTimer <= 0f) {
            if (wanderHeading == null) {
                wanderHeading = ship.getFacing();
            } else {
                wanderHeadingFlip = !wanderHeadingFlip;
                wanderHeading = FighterMotion.normalizeAngle(
                        wanderHeading + (wanderHeadingFlip ? InterceptorAiTuning.WANDER_HEADING_STEP : -InterceptorAiTuning.WANDER_HEADING_STEP));
            }
            wanderHeadingTimer = InterceptorAiTuning.WANDER_HEADING_HOLD;
        }
        InterceptorPilot.wander(ship, wanderHeading);
    }

    /**
     * The live mother ship wins and refreshes the memory. Otherwise the remembered one is used
     * while it stays usable, and then it is forgotten.
     */
    private ShipAPI resolveMotherShip() {
        ShipAPI live = CombatTargets.motherShip(ship);
        if (CombatTargets.isUsableMotherShip(live)) {
            motherShipMemory = live;
            return live;
        }
        if (CombatTargets.isUsableMotherShip(motherShipMemory)) {
            return motherShipMemory;
        }
        motherShipMemory = null;
        return null;
    }

    /**
     * The director's slot is preferred and the plan anchor is the fallback. The limit is the
     * plan's max range plus slack.
     */
    private boolean shouldForceReturnToMother(ShipAPI motherShip,
            WingPlan plan, WingDirector director) {
        if (motherShip == null) return false;
        Vector2f slot = director == null ? null : director.slotFor(ship);
        if (slot == null && plan != null) slot = plan.anchor;
        return shouldForceReturnToMother(ship.getLocation(),
                motherShip.getLocation(), slot, engageRangeLimit(plan));
    }

    private float engageRangeLimit(WingPlan plan) {
        return plan.maxRange + InterceptorAiTuning.ENGAGE_RANGE_SLACK;
    }

    /**
     * Returns true only when the carrier lies beyond the limit and is nearer than the slot, or
     * there is no slot. With limit 1000 and the carrier at 1200, a slot at 1500 returns true and a
     * slot at 900 returns false. A NaN distance fails the negated test, giving false.
     */
    static boolean shouldForceReturnToMother(Vector2f shipPos, Vector2f motherPos,
            Vector2f slotPos, float limit) {
        if (shipPos == null || motherPos == null) return false;
        float motherDistSq = FighterMotion.distanceSq(shipPos, motherPos);
        if (!(motherDistSq > limit * limit)) return false;
        if (slotPos == null) return true;
        return motherDistSq < FighterMotion.distanceSq(shipPos, slotPos);
    }

    /**
     * Any exception from the engine controller counts as not disabled.
     */
    private static boolean engineDisabled(ShipAPI s) {
        try {
            return s != null && s.getEngineController() != null
                    && s.getEngineController().isDisabled();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void logTakeoverOnce(ShipAPI ship, WingAiProfile profile) {
        try {
            if (ship == null || ship.getWing() == null) return;
            CombatEngineAPI engine = Global.getCombatEngine();
            if (engine == null) return;

            // The set of logged wing ids lives in the engine's custom data under the profile's
            // key, so every WingAI of that profile in the battle shares it. Set.add returning
            // false skips a wing already logged.
            Object raw = engine.getCustomData().get(profile.takenKey);
            Set<String> taken;
            if (raw instanceof Set<?>) {
                @SuppressWarnings("unchecked")
                Set<String> existing = (Set<String>) raw;
                taken = existing;
            } else {
                taken = new HashSet<>();
                engine.getCustomData().put(profile.takenKey, taken);
            }
            String wingId = ship.getWing().getWingId();
            if (!taken.add(wingId)) return;

            String hull = ship.getHullSpec() == null
                    ? "?" : ship.getHullSpec().getHullId();
            HullmodLog.of(WingAI.class).info("[star_dock_hullmods] " + profile.label + "：已接管 wing=" + wingId
                    + " owner=" + ship.getOwner() + " hull=" + hull);
        } catch (Throwable ignored) {
            // Diagnostics must never affect combat.
        }
    }

    @Override
    public void setDoNotFireDelay(float amount) {
    }

    /**
     * This asks the wing's director to drop its target; any exception is swallowed.
     */
    @Override
    public void forceCircumstanceEvaluation() {
        try {
            CombatEngineAPI engine = Global.getCombatEngine();
            if (engine == null || ship == null || ship.getWing() == null) return;
            BattleState state = BattleState.get(engine);
            if (state == null) return;
            WingDirector director = state.directorFor(ship.getWing(), airBiased);
            if (director != null) director.clearTarget();
        } catch (Throwable ignored) {
            // Defensive only.
        }
    }

    /**
     * Refit decisions are made inside advance by the InterceptorRefit helper, not through this
     * flag.
     */
    @Override
    public boolean needsRefit() {
        return false;
    }

    @Override
    public ShipwideAIFlags getAIFlags() {
        return flags;
    }

    @Override
    public void cancelCurrentManeuver() {
    }

    @Override
    public ShipAIConfig getConfig() {
        return config;
    }
}
