package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipSystemSpecAPI;
import com.fs.starfarer.api.util.Misc;

/**
 * Per-ship driver for a fighter's ship system.
 */
final class WingSystemAI {
    private final SystemScriptBridge script = new SystemScriptBridge();
    private String aiType;
    private boolean resolved;
    private float nextCheck;
    private float initialDelay;

    /** Facing locked in for the Diableavionics Slash dash, reapplied while
     *  the system is active or on — see {@link #faceSlashTarget} /
     *  {@link #holdSlashFacing}. */
    private float slashFacing = Float.NaN;
    private static final String SLASH_SYSTEM_ID = "diableavionics_slash";

    void advance(CombatEngineAPI engine, ShipAPI ship, ShipSystemAPI system,
                 CombatEntityAPI target, float amount) {
        try {
            if (engine == null || ship == null || !ship.isAlive()) return;
            if (ship.isLanding() || ship.isFinishedLanding()) return;
            if (system == null) return;
            float now = FighterMotion.engineTime();
            // Stagger first check so wings do not tick same frame
            if (initialDelay <= 0f) initialDelay = InterceptorAiTuning.SYSTEM_INITIAL_DELAY + (float) Math.random() * InterceptorAiTuning.SYSTEM_INITIAL_DELAY_RANDOM;
            // The stagger delay is drawn once, between 0.15 and 0.5 seconds, and is compared
            // against the engine clock.
            if (now < initialDelay) return;
            ShipSystemSpecAPI spec = system.getSpecAPI();
            if (spec == null) return;
            resolve(spec, ship, system);

            // Aim Slash at an enemy ship before the dash; runs every frame,
            // not throttled by the decision interval below.
            if (SLASH_SYSTEM_ID.equals(system.getId())) {
                faceSlashTarget(ship, system, target);
            }

            // The Slash facing above has already run, so it still applies when a script drives the
            // system.
            if (script.hasScript()) {
                // The script drives the system itself — skip the decision
                // logic below.
                script.advance(amount, engine, ship, target);
                return;
            }
            if (aiType == null || SystemPolicy.AI_TYPE_NONE.equals(aiType)) return;
            // Active non-toggle: wait for duration; do not double-tap
            if (system.isActive() && !spec.isToggle()) return;
            // Non-toggle needs ready; toggle must not mistake ON for cooldown
            if (!spec.isToggle() && !readyToUse(system)) return;
            if (now < nextCheck) return;
            // The throttle comes after the readiness checks, so frames where the system is not
            // ready do not use up the 0.2 second slot.
            nextCheck = now + InterceptorAiTuning.SYSTEM_CHECK_INTERVAL;

            // Flare-type systems decide on their own checks and skip the distance, hull and flux
            // policy.
            if ("FLARE".equals(aiType)) {
                if (FlareSystems.flareReady(engine, ship)) ship.useSystem();
                return;
            }
            if ("FLARE_JAMMER".equals(aiType)) {
                if (FlareSystems.flareJammerReady(engine, ship)) ship.useSystem();
                return;
            }
            if ("CANISTER_FLAK".equals(aiType)) {
                if (FlareSystems.canisterFlakReady(engine, ship)) ship.useSystem();
                return;
            }
            // With no target, the distance counts as infinitely far.
            float distance = target == null ? Float.MAX_VALUE
                    : Misc.getDistance(ship.getLocation(), target.getLocation());
            boolean want = SystemPolicy.shouldActivate(aiType, distance, ship.getHullLevel());

            // Toggle systems: AI decides hold ON vs press to turn OFF
            if (spec.isToggle()) {
                if (system.isOn() == want) return;
                // Turning a toggle off needs no readiness or flux check, only a press.
                if (!want) {
                    ship.useSystem();
                    return;
                }
                if (!readyToUse(system)) return;
                if (!SystemPolicy.fluxOk(ship, system)) return;
                ship.useSystem();
                return;
            }

            // One-shot system
            if (!readyToUse(system)) return;
            if (!SystemPolicy.fluxOk(ship, system)) return;
            // A one-shot system that is still on must not be pressed again, or the press could cut
            // it short.
            if (system.isOn()) return;
            if (want) ship.useSystem();
        } catch (Throwable t) {
            // never crash the wing for a single bad frame
        }
    }

    /**
     * While the Slash system is active or on, holds the locked facing.
     * Otherwise, when the system is ready and the target is a live enemy
     * ship that is neither a fighter, a drone nor a hulk, turns the ship
     * toward it and records that bearing as the locked facing.
     */
    private void faceSlashTarget(ShipAPI ship, ShipSystemAPI system, CombatEntityAPI target) {
        if (system.isActive() || system.isOn()) {
            // Hold the chosen facing steady for the rest of the dash
            if (Float.isNaN(slashFacing)) slashFacing = ship.getFacing();
            try {
                ship.setFacing(slashFacing);
            } catch (Throwable ignored) {
            }
            return;
        }
        // Between dashes no facing is locked, so the next dash never holds this one's bearing.
        slashFacing = Float.NaN;
        if (!readyToUse(system)) return;

        if (!(target instanceof ShipAPI t)) return;
        if (t == ship || t.getOwner() == ship.getOwner()) return;
        if (t.isFighter() || t.isDrone() || t.isHulk() || !t.isAlive()) return;
        if (ship.getLocation() == null || t.getLocation() == null) return;
        float dx = t.getLocation().x - ship.getLocation().x;
        float dy = t.getLocation().y - ship.getLocation().y;
        // The bearing is in degrees, in the range -180 to 180. For example, a target at dx 0, dy
        // 100 gives 90.
        float bearing = (float) Math.toDegrees(Math.atan2(dy, dx));
        slashFacing = bearing;
        try {
            ship.setShipTarget(t);
            ship.setFacing(bearing);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reapplies the locked Slash facing while the ship's Slash system is
     * active or on.
     */
    void holdSlashFacing(ShipAPI ship) {
        if (ship == null) return;
        ShipSystemAPI sys = ship.getSystem();
        if (sys == null || !SLASH_SYSTEM_ID.equals(sys.getId())) return;
        if (!sys.isActive() && !sys.isOn()) return;
        if (Float.isNaN(slashFacing)) return;
        try {
            ship.setFacing(slashFacing);
        } catch (Throwable ignored) {
        }
    }

    private void resolve(ShipSystemSpecAPI spec, ShipAPI ship, ShipSystemAPI system) {
        if (resolved) return;
        // This is set before the lookup so a failing spec is read only once. If the lookup fails,
        // aiType stays null and only the system script can drive the system.
        resolved = true;
        try {
            if (spec.getSpecJson() != null) {
                aiType = spec.getSpecJson().optString("aiType", null);
            }
        } catch (Throwable ignored) {
            aiType = null;
        }
        // Set up the system script regardless of aiType
        script.initOnce(ship, system, spec);
    }

    /** Off cooldown, not out of ammo and able to be activated. */
    private static boolean readyToUse(ShipSystemAPI system) {
        // All three conditions must hold before a press.
        return system.getCooldownRemaining() <= 0f
                && !system.isOutOfAmmo()
                && system.canBeActivated();
    }
}
