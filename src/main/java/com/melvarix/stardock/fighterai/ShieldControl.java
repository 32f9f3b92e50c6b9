/*
 * Decides each frame whether a fighter's shield should be up and issues toggle commands to match.
 * advance first forces the shield down while landing, landed, overloaded or venting. Otherwise it
 * rescans for threats at a fixed interval and caches the threat point and the wanted state in
 * fields between scans. The scan looks for a hostile missile, then a projectile, then a beam whose
 * path reaches the ship; the shield is wanted only when something is found and flux is under a
 * cap. Toggles are rate-limited, so a mismatch with the wanted state is retried on later calls.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.FluxTrackerAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShieldAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.util.Misc;

import java.util.Iterator;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

/**
 * 护盾自主开关。
 *
 * <p>0.1 秒威胁扫描 + 弹头/投射物/beam 的靠近判定 + flux&lt;85% gate + 0.5 秒 toggle 间隔。
 */
final class ShieldControl {
    /**
     * Initial values lie well before zero engine time, so an early first call is not held back by
     * the scan interval or the toggle interval.
     */
    private float lastThreatScanT = -999f;
    private float lastToggle = -10f;
    /**
     * Cached between scans; advance reuses both every frame until the next scan replaces them.
     */
    private Vector2f threatPoint;
    private boolean wantOn;

    /**
     * Any exception aborts the frame silently. The early returns come before the scan, so neither
     * a threat nor a stale wantOn can raise the shield while landing, overloaded or venting.
     */
    void advance(ShipAPI self) {
        try {
            ShieldAPI shield = self.getShield();
            if (shield == null) return;
            // 着舰及进坞完成态全程保持关盾。
            if (self.isLanding() || self.isFinishedLanding()) {
                // toggle is rate-limited, so the shield may stay on for a few more calls; each
                // call retries until it is off.
                if (shield.isOn()) toggle(self);
                return;
            }
            // 过载或排散时关盾。
            FluxTrackerAPI flux = self.getFluxTracker();
            boolean forced = flux != null && flux.isOverloadedOrVenting();
            if (forced) {
                if (shield.isOn()) toggle(self);
                return;
            }

            float t = FighterMotion.engineTime();
            // Scans only once per interval; between scans wantOn and threatPoint keep their last
            // values.
            if (t - lastThreatScanT >= InterceptorAiTuning.SHIELD_SCAN_INTERVAL) {
                lastThreatScanT = t;
                CombatEngineAPI engine = FighterMotion.rawEngine();
                threatPoint = engine == null ? null : probe(engine, self);
                wantOn = wantShield(threatPoint != null, self.getFluxLevel());
            }

            // Compares the actual state with the wanted one on every frame, which retries any
            // toggle the rate limit dropped earlier.
            if (shield.isOn() != wantOn) toggle(self);
            // OMNI 盾指向威胁点
            if (wantOn && threatPoint != null && shield.getType() == ShieldAPI.ShieldType.OMNI) {
                self.setShieldTargetOverride(threatPoint.x, threatPoint.y);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Both conditions are needed. A threat with flux level at or above SHIELD_THREAT_FLUX_CAP
     * returns false, and so does any flux level with no threat.
     */
    static boolean wantShield(boolean threat, float fluxLevel) {
        return threat && fluxLevel < InterceptorAiTuning.SHIELD_THREAT_FLUX_CAP;
    }

    /** 扫描威胁——missile → projectile → beam。只看一个就够开盾决策。 */
    private static Vector2f probe(CombatEngineAPI engine, ShipAPI self) {
        // Returns at the first category that yields a hit, so a closing missile wins even when a
        // projectile is nearer. For a beam, the point returned is the spot on the beam segment
        // nearest the ship.
        CombatEntityAPI missile = firstMissileThreat(engine, self);
        if (missile != null) return missile.getLocation();
        CombatEntityAPI proj = nearestProjectileThreat(engine, self);
        if (proj != null) return proj.getLocation();
        BeamAPI beam = nearestBeamThreat(engine, self);
        if (beam != null) return FighterMotion.closestPointOnSegment(beam.getFrom(), beam.getTo(), self.getLocation());
        return null;
    }

    /**
     * Takes the first hostile closing missile in the grid's iteration order, not the nearest one.
     */
    private static CombatEntityAPI firstMissileThreat(CombatEngineAPI engine, ShipAPI self) {
        try {
            if (engine.getMissileGrid() == null) return null;
            float probe = InterceptorAiTuning.SHIELD_THREAT_RADIUS;
            Iterator<Object> iter = CombatQueries.nearby(engine.getMissileGrid(), self.getLocation(), probe);
            if (iter == null) return null;
            while (iter.hasNext()) {
                Object o = iter.next();
                if (!(o instanceof MissileAPI)) continue;
                MissileAPI m = (MissileAPI) o;
                if (!hostile(m, self)) continue;
                if (closingOn(m, self, probe)) return m;
            }
            return null;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Keeps the nearest hostile, closing projectile within the probe radius, skipping projectiles
     * that already did damage or have expired. The distance filter runs before closingOn, so shots
     * that are out of range or farther than the current best skip the direction math.
     */
    private static CombatEntityAPI nearestProjectileThreat(CombatEngineAPI engine, ShipAPI self) {
        try {
            List<DamagingProjectileAPI> list = engine.getProjectiles();
            if (list == null) return null;
            float probe = InterceptorAiTuning.SHIELD_THREAT_RADIUS;
            CombatEntityAPI best = null;
            float bestDist = Float.MAX_VALUE;
            for (DamagingProjectileAPI p : list) {
                if (p == null || p.didDamage() || p.isExpired()) continue;
                if (!hostile(p, self)) continue;
                float d = Misc.getDistance(self.getLocation(), p.getLocation());
                if (d > probe || d >= bestDist) continue;
                if (closingOn(p, self, probe)) { best = p; bestDist = d; }
            }
            return best;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Returns the first enemy beam, in list order, that targets this ship or passes close to it.
     * The clearance is the larger of SHIELD_BEAM_MIN_BODY_RADIUS and the collision radius, plus
     * half the beam width and SHIELD_BEAM_CLEAR_MARGIN. For example, with a radius of 20 above the
     * minimum and a width of 10, a beam within 25 plus the margin of the ship's centre counts.
     */
    private static BeamAPI nearestBeamThreat(CombatEngineAPI engine, ShipAPI self) {
        try {
            List<BeamAPI> beams = engine.getBeams();
            if (beams == null) return null;
            float range = Math.max(InterceptorAiTuning.SHIELD_BEAM_MIN_BODY_RADIUS, self.getCollisionRadius());
            for (BeamAPI b : beams) {
                if (b == null || b.getSource() == null) continue;
                if (b.getSource().getOwner() == self.getOwner()) continue;
                if (b.getDamageTarget() == self) return b;
                if (b.getFrom() == null || b.getTo() == null) continue;
                float d = FighterMotion.distanceToSegment(b.getFrom(), b.getTo(), self.getLocation());
                if (d < range + b.getWidth() * 0.5f + InterceptorAiTuning.SHIELD_BEAM_CLEAR_MARGIN) return b;
            }
            return null;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Anything whose owner differs from the ship's counts as hostile, as long as it has not
     * expired.
     */
    private static boolean hostile(CombatEntityAPI e, ShipAPI self) {
        if (e == null) return false;
        if (e.getOwner() == self.getOwner()) return false;
        if (e.isExpired()) return false;
        return true;
    }

    /**
     * 威胁是否"正在朝我飞"——给出 shot 位置 / 速度 / 我的位置 / 碰撞圈，判定速度方向是否指向我，
     * 并且航线到本船的垂直距离不太远。
     *
     * @param shotPos  抛射体位置
     * @param shotVel  抛射体速度向量
     * @param selfPos  本船位置
     * @param selfRadius 本船碰撞半径（用来放宽阈值）
     * @return 是否判定为"正在对我飞来"
     */
    static boolean closingOn(Vector2f shotPos, Vector2f shotVel, Vector2f selfPos, float selfRadius) {
        if (shotPos == null || shotVel == null || selfPos == null) return false;
        float vx = shotVel.x, vy = shotVel.y;
        float vLen = (float) Math.sqrt(vx * vx + vy * vy);
        if (vLen < 1f) return false; // 几乎静止的弹不算威胁
        Vector2f toMe = new Vector2f(selfPos.x - shotPos.x, selfPos.y - shotPos.y);
        float distance = toMe.length();
        // This distance test comes after the speed test, so a shot slower than 1 unit per second
        // is ignored even when it sits on top of the ship.
        if (distance < 1f) return true; // 贴脸直接算威胁
        toMe.scale(1f / distance);
        Vector2f velDir = new Vector2f(vx, vy);
        // Only the sign of dot is used, so velDir can stay unnormalised.
        float dot = Vector2f.dot(velDir, toMe);
        if (dot <= 0f) return false; // 速度与 shot->me 反向即不对我飞
        // 航线到本船的垂直距离——shot 从旁边飞过、本船不在路径上时不触发
        float cross = Math.abs((selfPos.x - shotPos.x) * (vy / vLen) - (selfPos.y - shotPos.y) * (vx / vLen));
        // cross is the perpendicular distance from the ship to the shot's line of flight. Example:
        // a shot at (0,0) moving (100,0) toward a ship at (200,30) with radius 20 gives dot of
        // about 0.99 and cross of 30. guard is max(SHIELD_SHOT_MIN_BODY_RADIUS, 20) plus
        // SHIELD_SHOT_MISS_MARGIN, so the shot counts only if that guard exceeds 30.
        float guard = Math.max(InterceptorAiTuning.SHIELD_SHOT_MIN_BODY_RADIUS, selfRadius) + InterceptorAiTuning.SHIELD_SHOT_MISS_MARGIN;
        return cross < guard;
    }

    /**
     * Rejects shots farther than probe from the ship's centre before the geometric test runs.
     */
    private static boolean closingOn(CombatEntityAPI shot, ShipAPI self, float probe) {
        float d = Misc.getDistance(self.getLocation(), shot.getLocation());
        if (d > probe) return false;
        return closingOn(shot.getLocation(), shot.getVelocity(), self.getLocation(), self.getCollisionRadius());
    }

    /**
     * Called only when the shield state differs from the wanted one, because the command flips the
     * current state. lastToggle moves only when a command is actually sent, so a dropped request
     * does not push back the next allowed toggle.
     */
    private void toggle(ShipAPI self) {
        float t = FighterMotion.engineTime();
        if (t - lastToggle < InterceptorAiTuning.SHIELD_TOGGLE_INTERVAL) return;
        lastToggle = t;
        self.giveCommand(ShipCommand.TOGGLE_SHIELD_OR_PHASE_CLOAK, null, 0);
    }
}
