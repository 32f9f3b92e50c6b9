/*
 * Measures how far a target's hull reaches from its center toward a point, and tests whether a
 * segment crosses a hull. Both methods turn the hull's local boundary segments into world
 * coordinates from the entity's location and, for ships, its facing; other entities use facing 0.
 * of casts a ray from the center toward from, keeps the nearest positive hit and lets resolve
 * clamp it to the collision radius or replace it with a fraction of the radius. occludes first
 * rejects segments farther from the center than the collision radius, then intersects each
 * boundary edge, and falls back to a circle test when bounds are missing or a call throws.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.BoundsAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

/**
 * 目标本体遮挡厚度。用船体边界（getExactBounds().getOrigSegments()）按朝向转到世界系，
 * 估算中心射线方向上的厚度，并判断线段是否穿过船体。
 */
final class TargetThickness {

    private TargetThickness() {}

    /** 射线未命中船体边时，按碰撞半径的该比例估算厚度。 */
    private static final float FALLBACK_FRACTION = 0.45f;

    /**
     * 从目标中心朝 from 方向的射线到船体边的最近距离，不超过碰撞半径。
     * 参数缺失或目标是导弹返 0；边界缺失或任何异常返 collisionRadius。
     */
    static float of(CombatEntityAPI target, Vector2f from) {
        if (target == null || from == null || target instanceof MissileAPI) return 0f;
        // Negative radii clamp to 0, so every value this method returns is non-negative.
        float r = Math.max(0f, target.getCollisionRadius());
        try {
            BoundsAPI bounds = target.getExactBounds();
            Vector2f c = target.getLocation();
            if (bounds == null || c == null) return r;
            // u points from the center toward from; when unit gives null the full radius is
            // returned.
            Vector2f u = EvadeGeometry.unit(EvadeGeometry.sub(from, c));
            if (u == null) return r;
            float facing = (target instanceof ShipAPI) ? ((ShipAPI) target).getFacing() : 0f;
            List<BoundsAPI.SegmentAPI> segs = bounds.getOrigSegments();
            if (segs == null || segs.isEmpty()) return r;
            // -1 means no hit yet; only positive distances are kept, so a zero or negative result
            // never becomes best.
            float best = -1f;
            for (BoundsAPI.SegmentAPI seg : segs) {
                if (seg == null || seg.getP1() == null || seg.getP2() == null) continue;
                Vector2f ap = worldPoint(seg.getP1(), c, facing);
                Vector2f bp = worldPoint(seg.getP2(), c, facing);
                float t = EvadeGeometry.raySegmentDistance(c, u, ap, bp);
                if (t > 0f && (best < 0f || t < best)) best = t;
            }
            // Example with collision radius 100: nearest hit 60 gives 60, a hit at 130 is cut to
            // 100, and no hit (best still -1) gives 45.
            return resolve(best, r);
        } catch (Throwable ignored) {
            return r;
        }
    }

    /** 无命中时返碰撞半径×FALLBACK_FRACTION，否则命中距离截到碰撞半径。 */
    static float resolve(float axisHit, float collisionRadius) {
        float r = Math.max(0f, collisionRadius);
        return axisHit <= 0f ? r * FALLBACK_FRACTION : Math.min(axisHit, r);
    }

    /**
     * from → to 的线段是否穿过 blocker 的船体。
     * 先用碰撞圆排除；有边界时逐边求交，没有边界或异常时退化为碰撞圆判定。
     * 参数缺失返 false。
     */
    static boolean occludes(CombatEntityAPI blocker, Vector2f from, Vector2f to) {
        if (blocker == null || from == null || to == null) return false;
        float r = Math.max(0f, blocker.getCollisionRadius());
        Vector2f c = blocker.getLocation();
        if (c == null) return false;
        // 线段离中心超过碰撞半径则必不穿越
        if (segmentDistanceSq(from, to, c) > r * r) return false;
        try {
            BoundsAPI b = blocker.getExactBounds();
            List<BoundsAPI.SegmentAPI> segs = b == null ? null : b.getOrigSegments();
            // Without boundary segments the test is only whether the segment comes near the
            // collision circle.
            if (segs == null || segs.isEmpty()) return EvadeGeometry.segmentNearCircle(from, to, c, r);
            float facing = (blocker instanceof ShipAPI) ? ((ShipAPI) blocker).getFacing() : 0f;
            // cos and sin are computed once and reused for every edge; each endpoint is rotated by
            // facing and then offset by the center.
            double rad = Math.toRadians(facing);
            float cos = (float) Math.cos(rad);
            float sin = (float) Math.sin(rad);
            for (BoundsAPI.SegmentAPI seg : segs) {
                if (seg == null || seg.getP1() == null || seg.getP2() == null) continue;
                Vector2f p1 = seg.getP1(), p2 = seg.getP2();
                float ax = c.x + p1.x * cos - p1.y * sin;
                float ay = c.y + p1.x * sin + p1.y * cos;
                float bx = c.x + p2.x * cos - p2.y * sin;
                float by = c.y + p2.x * sin + p2.y * cos;
                // One crossed edge is enough, so the loop returns on the first hit.
                if (EvadeGeometry.segmentHits(from.x, from.y, to.x, to.y, ax, ay, bx, by)) return true;
            }
            // Reached when the segment came within the collision radius but crossed no boundary
            // edge.
            return false;
        } catch (Throwable ignored) {
            return EvadeGeometry.segmentNearCircle(from, to, c, r);
        }
    }

    /**
     * Rotates a hull-local point by facing through FighterMotion.rotate, then adds the center to
     * the rotated vector's components.
     */
    private static Vector2f worldPoint(Vector2f local, Vector2f center, float facingDeg) {
        Vector2f p = FighterMotion.rotate(local, facingDeg);
        p.x += center.x;
        p.y += center.y;
        return p;
    }

    /**
     * Squared distance from p to the nearest point of segment p0–p1: t projects p onto the segment
     * and is clamped to [0,1], and a zero-length segment keeps t = 0 and measures to p0. Example:
     * p0 (0,0), p1 (10,0), p (5,3) gives t 0.5 and 9. Staying squared lets occludes compare
     * against r*r without a square root.
     */
    private static float segmentDistanceSq(Vector2f p0, Vector2f p1, Vector2f p) {
        float sx = p1.x - p0.x, sy = p1.y - p0.y;
        float len2 = sx * sx + sy * sy;
        float t = 0f;
        if (len2 > 0f) {
            t = ((p.x - p0.x) * sx + (p.y - p0.y) * sy) / len2;
            if (t < 0f) t = 0f;
            else if (t > 1f) t = 1f;
        }
        float dx = p0.x + sx * t - p.x;
        float dy = p0.y + sy * t - p.y;
        return dx * dx + dy * dy;
    }
}
