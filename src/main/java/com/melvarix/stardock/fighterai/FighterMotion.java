/*
 * Motion and angle utilities for fighter AI: degree-based angle arithmetic, vector and segment
 * distance helpers, and ship control that turns to a heading or thrusts toward a point by issuing
 * ShipCommand values each frame. steerTowards computes a velocity correction and hands it to
 * applyThrustTowards, which picks thrusters and sets them through command; turnToAngle works on
 * facing alone. The engine accessors wrap Global.getCombatEngine, with engine() hiding a paused
 * engine.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;

import org.lwjgl.util.vector.Vector2f;

public final class FighterMotion {

    private FighterMotion() {}

    /**
     * Result lies in (−180, 180]: from 350 to 10, (10 − 350) % 360 is −340, plus 360 gives 20.
     */
    public static float signedAngleDiff(float from, float to) {
        float diff = (to - from) % 360f;
        if (diff < 0) diff += 360f;
        if (diff > 180f) diff -= 360f;
        return diff;
    }

    public static float normalizeAngle(float angle) {
        float a = angle % 360f;
        if (a < 0) a += 360f;
        return a;
    }

    public static float angleTo(Vector2f from, Vector2f to) {
        return (float) Math.toDegrees(Math.atan2(to.y - from.y, to.x - from.x));
    }

    public static Vector2f polar(Vector2f center, float distance, float angleDeg) {
        double rad = Math.toRadians(angleDeg);
        return new Vector2f(center.x + (float) Math.cos(rad) * distance,
                center.y + (float) Math.sin(rad) * distance);
    }

    public static Vector2f unit(float angleDeg) {
        double rad = Math.toRadians(angleDeg);
        return new Vector2f((float) Math.cos(rad), (float) Math.sin(rad));
    }

    public static Vector2f rotate(Vector2f p, float angleDeg) {
        double rad = Math.toRadians(angleDeg);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        return new Vector2f(p.x * cos - p.y * sin, p.x * sin + p.y * cos);
    }

    public static float distanceSq(Vector2f a, Vector2f b) {
        // Null inputs give Float.MAX_VALUE here, so distance returns its square root, about
        // 1.8e19, rather than MAX_VALUE.
        if (a == null || b == null) return Float.MAX_VALUE;
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        return dx * dx + dy * dy;
    }

    public static float distance(Vector2f a, Vector2f b) {
        return (float) Math.sqrt(distanceSq(a, b));
    }

    public static boolean isFinite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    public static float clamp(float value, float min, float max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    public static float clamp01(float value) {
        return clamp(value, 0f, 1f);
    }

    public static void turnToAngle(ShipAPI ship, float angle, float snapAngle,
                                   float turnAccel, float fallbackAccel) {
        if (ship == null) return;
        float angularDistance = signedAngleDiff(ship.getFacing(), angle);
        float absDistance = Math.abs(angularDistance);
        // Within snapAngle the facing is set directly and spin zeroed; a snapAngle of 0 or less
        // disables this.
        if (snapAngle > 0f && absDistance <= snapAngle) {
            ship.setAngularVelocity(0f);
            ship.setFacing(angle);
            return;
        }
        float hullAccel = turnAccel;
        // Turn acceleration falls back from turnAccel to fallbackAccel to the tuning constant,
        // rejecting NaN, infinite or sub-1 values at each step; hullRate falls back to that
        // acceleration.
        if (!isFinite(hullAccel) || hullAccel < 1f) hullAccel = fallbackAccel;
        if (!isFinite(hullAccel) || hullAccel < 1f) hullAccel = InterceptorAiTuning.FALLBACK_TURN_ACCEL;
        float hullRate = ship.getMutableStats() == null ? 0f
                : ship.getMutableStats().getMaxTurnRate().getModifiedValue();
        if (!isFinite(hullRate) || hullRate <= 0f) hullRate = hullAccel;
        float prevAV = ship.getAngularVelocity();
        if (!isFinite(prevAV)) prevAV = 0f;
        // While spinning faster than the max turn rate, it issues the same command as the brake
        // branch below for that spin direction and nothing else this frame.
        if (Math.abs(prevAV) > hullRate) {
            ship.giveCommand(prevAV > 0f ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, null, 0);
            return;
        }
        // Angle needed to stop the current spin, v²/2a: 60 deg/s with 120 deg/s² gives 15 degrees,
        // so 10 degrees remaining brakes. A spin away from the target also brakes; with spin near
        // zero the brake branch turns toward the target.
        float stopDistance = (prevAV * prevAV) / (2f * hullAccel);
        boolean needBrake = absDistance <= stopDistance || prevAV * angularDistance < 0f;
        if (needBrake) {
            if (prevAV > 0.01f) ship.giveCommand(ShipCommand.TURN_RIGHT, null, 0);
            else if (prevAV < -0.01f) ship.giveCommand(ShipCommand.TURN_LEFT, null, 0);
            else ship.giveCommand(angularDistance > 0f ? ShipCommand.TURN_LEFT : ShipCommand.TURN_RIGHT, null, 0);
        } else {
            ship.giveCommand(angularDistance > 0f ? ShipCommand.TURN_LEFT : ShipCommand.TURN_RIGHT, null, 0);
        }
    }

    public static void steerTowards(ShipAPI ship, Vector2f point, float distance,
                                    Vector2f targetVelocity, float brakePerDistance,
                                    float minClosingFraction) {
        if (ship == null || point == null) return;
        Vector2f toTarget = new Vector2f(point.x - ship.getLocation().x, point.y - ship.getLocation().y);
        // Within 0.01 units of point it only sheds speed relative to the target velocity.
        if (toTarget.lengthSquared() <= 0.0001f) {
            stopMoving(ship, targetVelocity);
            return;
        }
        toTarget.normalise();
        Vector2f targetVel = targetVelocity == null ? new Vector2f(0f, 0f) : targetVelocity;
        float maxSpeed = Math.max(1f, ship.getMaxSpeed());
        // Closing speed is distance × brakePerDistance, capped at max speed, then raised to the
        // floor: max speed 200, brake 0.5, fraction 0.2 gives 150 at distance 300, and 25 raised
        // to 40 at distance 50. distance comes from the caller, not from point.
        float approaching = distance * brakePerDistance;
        if (approaching > maxSpeed) approaching = maxSpeed;
        float floor = maxSpeed * clamp(minClosingFraction, 0f, 1f);
        if (approaching < floor) approaching = floor;
        Vector2f desiredVelocity = new Vector2f(toTarget);
        desiredVelocity.scale(approaching);
        // Adding the target velocity lets the ship match a moving point; the correction sent on is
        // desired minus current velocity.
        Vector2f.add(desiredVelocity, targetVel, desiredVelocity);
        Vector2f accelerate = Vector2f.sub(desiredVelocity, ship.getVelocity(), null);
        applyThrustTowards(ship, accelerate);
    }

    public static void applyThrustTowards(ShipAPI ship, Vector2f accelerate) {
        if (ship == null || accelerate == null) return;
        float accel = Math.max(1f, ship.getAcceleration());
        // The request is clamped to the ship's acceleration on a copy, leaving the caller's vector
        // unchanged.
        if (accelerate.length() > accel) {
            accelerate = new Vector2f(accelerate);
            accelerate.normalise();
            accelerate.scale(accel);
        }
        Vector2f forward = unit(ship.getFacing());
        Vector2f backward = new Vector2f(-forward.x, -forward.y);
        Vector2f right = new Vector2f(forward.y, -forward.x);
        Vector2f left = new Vector2f(-forward.y, forward.x);
        float maxProjection = Float.NEGATIVE_INFINITY;
        boolean useForward = false;
        boolean useBackward = false;
        boolean useLeft = false;
        boolean useRight = false;
        // The four bits of i enumerate thruster sets; skipping opposing pairs and the empty set
        // leaves 8 candidates, each scaled to the same magnitude so diagonals are not favoured,
        // and the largest dot product with the request wins, the earlier one on ties.
        for (int i = 0; i < 16; i++) {
            boolean forwardOn = (i & 1) != 0;
            boolean backwardOn = (i & 2) != 0;
            boolean leftOn = (i & 4) != 0;
            boolean rightOn = (i & 8) != 0;
            if ((forwardOn && backwardOn) || (leftOn && rightOn)) continue;
            Vector2f thrust = new Vector2f(0f, 0f);
            if (forwardOn) Vector2f.add(thrust, forward, thrust);
            if (backwardOn) Vector2f.add(thrust, backward, thrust);
            if (leftOn) Vector2f.add(thrust, left, thrust);
            if (rightOn) Vector2f.add(thrust, right, thrust);
            if (thrust.lengthSquared() <= 0.0001f) continue;
            thrust.normalise();
            thrust.scale(accel);
            float projection = Vector2f.dot(thrust, accelerate);
            if (projection > maxProjection) {
                maxProjection = projection;
                useForward = forwardOn;
                useBackward = backwardOn;
                useLeft = leftOn;
                useRight = rightOn;
            }
        }
        // Each of the four thrust commands is either issued or blocked, so unselected thrusters
        // stay off this frame.
        command(ship, ShipCommand.ACCELERATE, useForward);
        command(ship, ShipCommand.ACCELERATE_BACKWARDS, useBackward);
        command(ship, ShipCommand.STRAFE_LEFT, useLeft);
        command(ship, ShipCommand.STRAFE_RIGHT, useRight);
    }

    public static void command(ShipAPI ship, ShipCommand cmd, boolean on) {
        if (ship == null) return;
        if (on) {
            ship.giveCommand(cmd, null, 0);
        } else {
            ship.blockCommandForOneFrame(cmd);
        }
    }

    public static void stopMoving(ShipAPI ship, Vector2f referenceVelocity) {
        if (ship == null) return;
        float speed;
        if (referenceVelocity == null) {
            speed = ship.getVelocity().length();
        } else {
            speed = Vector2f.sub(ship.getVelocity(), referenceVelocity, new Vector2f()).length();
        }
        // Below STOP_SPEED_FRACTION of max speed, measured relative to referenceVelocity when
        // given, nothing is commanded.
        if (speed > ship.getMaxSpeed() * InterceptorAiTuning.STOP_SPEED_FRACTION) {
            ship.giveCommand(ShipCommand.DECELERATE, null, 0);
        }
    }

    public static Vector2f closestPointOnSegment(Vector2f a, Vector2f b, Vector2f p) {
        if (a == null || b == null || p == null) return null;
        float abx = b.x - a.x;
        float aby = b.y - a.y;
        float lenSq = abx * abx + aby * aby;
        // A segment shorter than 0.01 collapses to a copy of a.
        if (lenSq <= 0.0001f) return new Vector2f(a);
        // t is p's projection as a fraction of a-b, clamped: a (0,0), b (10,0), p (15,5) gives t
        // 1.5, clamped to 1, so (10,0).
        float t = ((p.x - a.x) * abx + (p.y - a.y) * aby) / lenSq;
        if (t < 0f) t = 0f;
        else if (t > 1f) t = 1f;
        return new Vector2f(a.x + abx * t, a.y + aby * t);
    }

    public static float distanceToSegment(Vector2f a, Vector2f b, Vector2f p) {
        Vector2f q = closestPointOnSegment(a, b, p);
        if (q == null) return Float.MAX_VALUE;
        float dx = p.x - q.x;
        float dy = p.y - q.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * 安全入口：暂停时返回 null。
     */
    public static CombatEngineAPI engine() {
        CombatEngineAPI engine = rawEngine();
        if (engine == null || engine.isPaused()) return null;
        return engine;
    }

    /** 原始引擎句柄，不校验暂停。 */
    public static CombatEngineAPI rawEngine() {
        return Global.getCombatEngine();
    }

    public static float engineTime() {
        CombatEngineAPI engine = rawEngine();
        // −1 stands for no combat engine; unlike engine(), this reads the time while paused too.
        return engine == null ? -1f : engine.getTotalElapsedTime(false);
    }

    public static boolean isInPlay(CombatEntityAPI entity) {
        CombatEngineAPI engine = Global.getCombatEngine();
        // False when there is no combat engine or entity is null, so engine.isInPlay never sees
        // null.
        return engine != null && entity != null && engine.isInPlay(entity);
    }
}
