/*
 * Static 2D geometry helpers for evasion steering: ray and segment intersection tests,
 * ray-to-point and ray-to-segment distances, a linear falloff weight, and the choice of which
 * perpendicular of a threat direction to dodge along. Every vector result is a new Vector2f, EPS
 * is the shared tolerance, and a degenerate direction yields null, false or a fallback value
 * instead of a division by a near-zero length.
 */
package com.melvarix.stardock.fighterai;

import org.lwjgl.util.vector.Vector2f;

public final class EvadeGeometry {

    static final float EPS = 0.0001f;

    private EvadeGeometry() {
    }

    /**
     * Solves p + t·d = a + s·(b − a) with 2D cross products; a hit needs t ≥ 0, ahead of p, and s
     * in [0, 1], each with EPS slack.
     */
    static boolean rayHits(Vector2f p, Vector2f d, Vector2f a, Vector2f b) {
        if (p == null || d == null || a == null || b == null) return false;
        Vector2f e = sub(b, a);
        float den = cross(d, e);
        // Parallel case: both endpoints must sit on the ray's line, and at least one must project
        // ahead of p.
        if (Math.abs(den) < EPS) {
            if (Math.abs(cross(sub(a, p), d)) > EPS) return false;
            if (Math.abs(cross(sub(b, p), d)) > EPS) return false;
            float ta = dot(sub(a, p), d);
            float tb = dot(sub(b, p), d);
            return Math.max(ta, tb) >= -EPS;
        }
        Vector2f ap = sub(a, p);
        float t = cross(ap, e) / den;
        float s = cross(ap, d) / den;
        return t >= -EPS && s >= -EPS && s <= 1f + EPS;
    }

    static boolean rayHitsCircle(Vector2f p, Vector2f d, Vector2f c, float r) {
        if (p == null || d == null || c == null) return false;
        Vector2f dir = unit(d);
        if (dir == null) return false;
        float radius = Math.max(0f, r);
        float ox = p.x - c.x;
        float oy = p.y - c.y;
        // b is the projection of p − c on the unit direction. An origin inside the circle hits;
        // otherwise the centre must lie ahead (b < 0) and b² − cc must be non-negative. Example: p
        // (0,0), d (1,0), c (10,3), r 5 gives b −10, cc 84 and 100 − 84 = 16, a hit.
        float b = ox * dir.x + oy * dir.y;
        float cc = ox * ox + oy * oy - radius * radius;
        if (cc <= 0f) return true;
        if (b >= 0f) return false;
        return b * b - cc >= 0f;
    }

    static boolean segmentNearCircle(Vector2f a, Vector2f b, Vector2f center, float radius) {
        if (a == null || b == null || center == null) return false;
        return FighterMotion.distanceToSegment(a, b, center) <= Math.max(0f, radius) + EPS;
    }

    static float rayPointDistance(Vector2f p, Vector2f d, Vector2f q) {
        if (p == null || d == null || q == null) return Float.MAX_VALUE;
        Vector2f dir = unit(d);
        if (dir == null) return dist(p, q);
        // Clamping t to 0 makes a point behind the origin measure its distance to p itself.
        float t = Math.max(0f, dot(sub(q, p), dir));
        return dist(q, add(p, mul(dir, t)));
    }

    /**
     * Linear falloff from 1 at distance 0 to 0 at range, clamped: distance 30 with range 100 gives
     * 0.7. A non-positive or NaN range gives 1 only for distance 0 or less.
     */
    static float lineAvoidWeight(float distance, float range) {
        if (!(range > 0f)) return distance <= 0f ? 1f : 0f;
        float w = 1f - distance / range;
        return w < 0f ? 0f : (w > 1f ? 1f : w);
    }

    static boolean segmentHits(Vector2f a, Vector2f b, Vector2f c, Vector2f d) {
        if (a == null || b == null || c == null || d == null) return false;
        return segmentHits(a.x, a.y, b.x, b.y, c.x, c.y, d.x, d.y);
    }

    static boolean segmentHits(float ax, float ay, float bx, float by,
                               float cx, float cy, float dx, float dy) {
        float rx = bx - ax;
        float ry = by - ay;
        float sx = dx - cx;
        float sy = dy - cy;
        float den = rx * sy - ry * sx;
        // Parallel segments: a zero-length a-b never hits; otherwise c must lie within EPS of
        // a-b's line, and the parameters of c and d along a-b must overlap [0, 1].
        if (Math.abs(den) < EPS) {
            float rLen = (float) Math.sqrt(rx * rx + ry * ry);
            if (rLen < EPS) return false;
            float crossCA = (cx - ax) * ry - (cy - ay) * rx;
            if (Math.abs(crossCA) > EPS * rLen) return false;
            float len2 = rx * rx + ry * ry;
            float tc = ((cx - ax) * rx + (cy - ay) * ry) / len2;
            float td = ((dx - ax) * rx + (dy - ay) * ry) / len2;
            float lo = Math.min(tc, td);
            float hi = Math.max(tc, td);
            return hi >= -EPS && lo <= 1f + EPS;
        }
        float acx = cx - ax;
        float acy = cy - ay;
        float t = (acx * sy - acy * sx) / den;
        float u = (acx * ry - acy * rx) / den;
        return t >= -EPS && t <= 1f + EPS && u >= -EPS && u <= 1f + EPS;
    }

    /**
     * Returns the ray parameter t in multiples of d's length, or −1 when parallel, at or behind p,
     * or off the segment; d is not normalised, so t is a true distance only for a unit d.
     */
    static float raySegmentDistance(Vector2f p, Vector2f d, Vector2f a, Vector2f b) {
        if (p == null || d == null || a == null || b == null) return -1f;
        Vector2f e = sub(b, a);
        float den = cross(d, e);
        if (Math.abs(den) < EPS) return -1f;
        Vector2f ap = sub(a, p);
        float t = cross(ap, e) / den;
        float s = cross(ap, d) / den;
        if (t <= EPS || s < -EPS || s > 1f + EPS) return -1f;
        return t;
    }

    /**
     * Picks the unit perpendicular of dir that points from the closest ray point toward self, the
     * side self already lies on; null when self is within EPS of the line.
     */
    static Vector2f avoidance(Vector2f origin, Vector2f dir, Vector2f self) {
        if (origin == null || dir == null || self == null) return null;
        Vector2f d = unit(dir);
        if (d == null) return null;
        float t = Math.max(0f, dot(sub(self, origin), d));
        Vector2f closest = add(origin, mul(d, t));
        Vector2f side = sub(self, closest);
        Vector2f n = new Vector2f(-d.y, d.x);
        float s = dot(n, side);
        if (Math.abs(s) < EPS) return null;
        return s > 0f ? n : new Vector2f(-n.x, -n.y);
    }

    static Vector2f centerAvoid(Vector2f dir, Vector2f knownSum, float fixedSign) {
        Vector2f d = unit(dir);
        if (d == null) return null;
        Vector2f n = new Vector2f(-d.y, d.x);
        // A non-trivial knownSum picks whichever perpendicular agrees with it; otherwise a
        // negative fixedSign picks the negated n and anything else n itself.
        if (knownSum != null && knownSum.lengthSquared() > EPS) {
            return dot(n, knownSum) >= 0f ? n : new Vector2f(-n.x, -n.y);
        }
        return fixedSign < 0f ? new Vector2f(-n.x, -n.y) : n;
    }

    /**
     * Each input is reduced to a unit vector first, so only separationWeight scales a term; null
     * or tiny inputs are skipped, and a sum that cancels out returns null.
     */
    static Vector2f compose(Vector2f targetDir, Vector2f avoidDir, Vector2f separationDir, float separationWeight) {
        Vector2f sum = new Vector2f(0f, 0f);
        addWeighted(sum, targetDir, 1f);
        addWeighted(sum, avoidDir, 1f);
        addWeighted(sum, separationDir, separationWeight);
        return unit(sum);
    }

    private static void addWeighted(Vector2f sum, Vector2f dir, float weight) {
        Vector2f u = unit(dir);
        if (u == null) return;
        sum.x += u.x * weight;
        sum.y += u.y * weight;
    }

    static Vector2f add(Vector2f a, Vector2f b) {
        return new Vector2f(a.x + b.x, a.y + b.y);
    }

    static Vector2f sub(Vector2f a, Vector2f b) {
        return new Vector2f(a.x - b.x, a.y - b.y);
    }

    static Vector2f mul(Vector2f v, float k) {
        return new Vector2f(v.x * k, v.y * k);
    }

    static float dot(Vector2f a, Vector2f b) {
        return a.x * b.x + a.y * b.y;
    }

    static float cross(Vector2f a, Vector2f b) {
        return a.x * b.y - a.y * b.x;
    }

    static Vector2f unit(Vector2f v) {
        if (v == null) return null;
        float len = v.length();
        return len > EPS ? new Vector2f(v.x / len, v.y / len) : null;
    }

    static float dist(Vector2f a, Vector2f b) {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
