/*
 * Turns a fighter's navigation goals into per-frame turn and thrust commands. Each static method
 * is meant to run once per frame and keeps no state, so every decision is rebuilt from the
 * fighter's current location and velocity. The usual pattern is to set the nose through face, then
 * either stop while matching a reference velocity or pass thrust to FighterMotion.steerTowards.
 * The flyTo variants differ in where the nose points and whether reaching the radius stops the
 * craft. brake, retreatTo and wander only set thrust commands, while landingApproach builds its
 * own velocity correction relative to the carrier.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.util.Misc;

import org.lwjgl.util.vector.Vector2f;

/**
 * 拦截机的飞行操作集合（导航 + 姿态），包级可见。
 */
final class InterceptorPilot {

    private InterceptorPilot() {
    }

    /**
     * 飞向 {@code point}：距点超过 1500 时机头朝向目标点，否则保持 {@code orientFacing}；
     * 进入到位半径（未给出时为 40）后与 {@code faceVel} 同速停住，否则转向推进。
     */
    static void flyTo(ShipAPI fighter, Vector2f point, float orientFacing, Vector2f faceVel,
                      float arriveR) {
        if (point == null) return;
        Vector2f loc = fighter.getLocation();
        // The squared distance is used for the arrival test, and the rooted distance for the 1500
        // heading switch and for steerTowards. With arriveR 0 the radius is 40, so dSq 1600
        // (exactly 40 away) still counts as arrived.
        float dSq = Misc.getDistanceSq(loc, point);
        float dist = (float) Math.sqrt(dSq);
        float aim = dist > InterceptorAiTuning.TURN_TO_TARGET_DISTANCE ? FighterMotion.angleTo(loc, point) : orientFacing;
        // The nose is set before the arrival check, so the heading is held even on the frame the
        // fighter stops.
        face(fighter, aim);
        // Zero or negative arriveR falls back to 40; the same rule appears in every mover below.
        float approach = arriveR > 0f ? arriveR : InterceptorAiTuning.DEFAULT_ARRIVE_DISTANCE;
        if (dSq <= approach * approach) {
            FighterMotion.stopMoving(fighter, faceVel);
            return;
        }
        FighterMotion.steerTowards(fighter, point, dist, faceVel, InterceptorAiTuning.BRAKE_PER_DISTANCE, InterceptorAiTuning.MIN_CLOSING_FRACTION);
    }

    /** 把机头转向绝对角度 {@code angle}。 */
    static void face(ShipAPI fighter, float angle) {
        // Every heading change in this class passes through here, so all movers share the same
        // turn constants and the fighter's own turn acceleration.
        FighterMotion.turnToAngle(fighter, angle, InterceptorAiTuning.SET_FACING_ANGLE, fighter.getTurnAcceleration(), InterceptorAiTuning.FALLBACK_TURN_ACCEL);
    }

    /** 保持绝对朝向 {@code orientFacing} 飞向目标点，到点即停。 */
    static void flyToFacing(ShipAPI fighter, Vector2f point, float orientFacing,
                            Vector2f faceVel, float arriveR) {
        flyToFacing(fighter, point, orientFacing, faceVel, arriveR, 0f);
    }

    /**
     * 保持绝对朝向 {@code orientFacing} 飞向目标点。
     *
     * @param finalFraction 为 0 时进入到位半径即停；大于 0 时不停住，以不低于 0.25 的比例持续推进。
     */
    static void flyToFacing(ShipAPI fighter, Vector2f point, float orientFacing,
                            Vector2f faceVel, float arriveR, float finalFraction) {
        if (fighter == null || point == null) return;
        // Unlike flyToNoseFirst, the turn happens before the arrival test, so the fixed facing is
        // kept while stopped too.
        face(fighter, orientFacing);
        float dist = Misc.getDistance(fighter.getLocation(), point);
        float approach = arriveR > 0f ? arriveR : InterceptorAiTuning.DEFAULT_ARRIVE_DISTANCE;
        // Written as a negated comparison so a NaN fraction also allows stopping, because NaN > 0
        // is false.
        boolean stopAllowed = !(finalFraction > 0f);
        if (stopAllowed && dist <= approach) {
            FighterMotion.stopMoving(fighter, faceVel);
            return;
        }
        // Worked values: 0.1 is raised to 0.25, 0.6 stays 0.6, and 0 or NaN gives the default
        // 0.25.
        float frac = finalFraction > 0f
                ? Math.max(InterceptorAiTuning.MIN_CLOSING_FRACTION, finalFraction)
                : InterceptorAiTuning.MIN_CLOSING_FRACTION;
        FighterMotion.steerTowards(fighter, point, dist, faceVel,
                InterceptorAiTuning.BRAKE_PER_DISTANCE, frac);
    }

    /** 机头朝向目标点飞去，到点即停。 */
    static void flyToNoseFirst(ShipAPI fighter, Vector2f point, Vector2f faceVel, float arriveR) {
        flyToNoseFirst(fighter, point, faceVel, arriveR, 0f);
    }

    /**
     * 机头朝向目标点飞去。
     *
     * @param finalFraction 语义同 {@link #flyToFacing(ShipAPI, Vector2f, float, Vector2f, float, float)}。
     */
    static void flyToNoseFirst(ShipAPI fighter, Vector2f point, Vector2f faceVel, float arriveR,
                               float finalFraction) {
        if (fighter == null || point == null) return;
        Vector2f loc = fighter.getLocation();
        float dist = Misc.getDistance(loc, point);
        float approach = arriveR > 0f ? arriveR : InterceptorAiTuning.DEFAULT_ARRIVE_DISTANCE;
        boolean stopAllowed = !(finalFraction > 0f);
        // Arrival is checked before turning, so on a stop frame no turn command is given and the
        // nose keeps its last heading.
        if (stopAllowed && dist <= approach) {
            FighterMotion.stopMoving(fighter, faceVel);
            return;
        }
        face(fighter, FighterMotion.angleTo(loc, point));
        float frac = finalFraction > 0f
                ? Math.max(InterceptorAiTuning.MIN_CLOSING_FRACTION, finalFraction)
                : InterceptorAiTuning.MIN_CLOSING_FRACTION;
        FighterMotion.steerTowards(fighter, point, dist, faceVel,
                InterceptorAiTuning.BRAKE_PER_DISTANCE, frac);
    }

    /**
     * 急停：保持朝向，松开前推、后推和侧推；速度超过最大速度的 10% 时减速，
     * 否则本帧屏蔽减速指令。
     */
    static void brake(ShipAPI fighter, float orientFacing) {
        if (fighter == null) return;
        face(fighter, orientFacing);
        // All four directional thrusts are released first, so a thrust left over from an earlier
        // frame cannot fight the braking.
        FighterMotion.command(fighter, ShipCommand.ACCELERATE, false);
        FighterMotion.command(fighter, ShipCommand.ACCELERATE_BACKWARDS, false);
        FighterMotion.command(fighter, ShipCommand.STRAFE_LEFT, false);
        FighterMotion.command(fighter, ShipCommand.STRAFE_RIGHT, false);
        Vector2f vel = fighter.getVelocity();
        float speed = vel == null ? 0f : vel.length();
        // The 1 floor keeps the threshold positive when max speed is zero or negative. With max
        // speed 200 the threshold is 20: speed 25 gets DECELERATE, while speed 15, or a null
        // velocity, blocks DECELERATE for this frame and the fighter drifts.
        float maxSpeed = Math.max(1f, fighter.getMaxSpeed());
        if (speed > maxSpeed * InterceptorAiTuning.STOP_SPEED_FRACTION) {
            fighter.giveCommand(ShipCommand.DECELERATE, null, 0);
        } else {
            fighter.blockCommandForOneFrame(ShipCommand.DECELERATE);
        }
    }

    /**
     * 撤退：朝 {@code orientFacing} 持续前推，同时向目标点修正航向，不做减速。
     */
    static void retreatTo(ShipAPI fighter, Vector2f point, float orientFacing) {
        if (fighter == null || point == null) return;
        face(fighter, orientFacing);
        // Forward thrust is held on every frame whatever the distance, and nothing here slows the
        // fighter, so it can pass beyond the point.
        FighterMotion.command(fighter, ShipCommand.ACCELERATE, true);
        float dist = Misc.getDistance(fighter.getLocation(), point);
        // 几乎到点时只前推，不再修正航向
        if (dist > 1f) {
            // A null reference velocity is passed, unlike the flyTo movers.
            FighterMotion.steerTowards(fighter, point, dist, null,
                    InterceptorAiTuning.BRAKE_PER_DISTANCE, InterceptorAiTuning.MIN_CLOSING_FRACTION);
        }
    }

    /** 无目标时朝指定方向转向并前推。 */
    static void wander(ShipAPI fighter, float awayFacing) {
        if (fighter == null) return;
        face(fighter, awayFacing);
        // No point is involved, so the fighter keeps flying along awayFacing until a caller picks
        // another mover.
        FighterMotion.command(fighter, ShipCommand.ACCELERATE, true);
    }

    /**
     * 速度匹配的着陆进场：相对速度向母舰速度收敛，距点 400 以内按距离线性降低接近速度，
     * 接近过快时反向减速。无母舰时按静止目标处理。
     */
    static void landingApproach(ShipAPI fighter, Vector2f point, ShipAPI motherShip) {
        if (fighter == null || point == null) return;
        Vector2f loc = fighter.getLocation();
        Vector2f toPad = new Vector2f(point.x - loc.x, point.y - loc.y);
        float dist = toPad.length();
        // 每帧读取母舰当前速度作为参考
        Vector2f motherVel = motherShip == null ? null : motherShip.getVelocity();
        // When the carrier is absent or reports no velocity, a zero vector stands in and the pad
        // is treated as fixed in space.
        Vector2f mv = motherVel != null ? motherVel : new Vector2f(0f, 0f);
        // Inside 1 unit the fighter stops while matching the carrier's velocity. This also keeps
        // the 1/dist normalisation below from dividing by a near-zero length.
        if (dist <= 1f) {
            FighterMotion.stopMoving(fighter, mv);
            return;
        }
        // 远处朝向着陆点；400 以内对齐母舰朝向
        float aim;
        if (dist > InterceptorAiTuning.DECEL_START_DISTANCE || motherShip == null) {
            aim = FighterMotion.angleTo(loc, point);
        } else {
            aim = motherShip.getFacing();
        }
        face(fighter, aim);
        // toPad becomes a unit vector from here on.
        toPad.scale(1f / dist);
        float cruise = Math.max(1f, fighter.getMaxSpeed());
        // The 1 floor keeps the reverse-thrust vector below from ever having zero length.
        float hardDecel = Math.max(1f, fighter.getDeceleration());
        float cruiseV;
        if (dist >= InterceptorAiTuning.DECEL_START_DISTANCE) cruiseV = cruise;
        else cruiseV = cruise * (dist / InterceptorAiTuning.DECEL_START_DISTANCE);
        if (cruiseV < 0f) cruiseV = 0f;
        // 相对母舰、沿着陆点方向的接近速度
        Vector2f vPad = Vector2f.sub(fighter.getVelocity(), mv, new Vector2f());
        // closing is the part of the carrier-relative velocity that points at the pad; it is
        // negative when moving away.
        float closing = Vector2f.dot(vPad, toPad);

        // 目标速度：沿着陆点方向 cruiseV，再叠加母舰速度
        Vector2f targVel = new Vector2f(toPad);
        targVel.scale(cruiseV);
        Vector2f.add(targVel, mv, targVel);
        Vector2f desired;
        // The 1 margin stops small overshoots from flipping modes. With cruiseV 150, closing 160
        // triggers full reverse thrust, while closing 150.5 uses the velocity error: the target
        // velocity minus the current velocity.
        if (closing > cruiseV + 1f) {
            desired = new Vector2f(-toPad.x, -toPad.y);
            desired.scale(hardDecel);                    // 接近过快 → 反向全力减速
        } else {
            desired = Vector2f.sub(targVel, fighter.getVelocity(), new Vector2f());
        }
        FighterMotion.applyThrustTowards(fighter, desired);
    }
}
