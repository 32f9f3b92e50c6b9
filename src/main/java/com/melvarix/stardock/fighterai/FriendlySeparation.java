/*
 * Keeps friendly fighters and drones from stacking on one another. update scans ships near this
 * one and skips itself, dead ships, hulks, enemies, fx_drone-tagged craft and anything that is
 * neither fighter nor drone. It counts the remaining neighbours and those whose collision circles
 * overlap this ship, and sums depth-weighted push vectors from overlapping ships of the same wing
 * only. The three counters keep the figures from the latest update until the next call, and
 * awayFrom supplies each push direction through a chain of fallbacks.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.Iterator;

import org.lwjgl.util.vector.Vector2f;

/**
 * 同阵营战机/无人机的重叠分离。每次 update 重置邻居统计，
 * 并给出远离重叠僚机的单位方向(按重叠深度加权)。
 */
final class FriendlySeparation {
    /**
     * These stay zero when update returns early, because reset runs before any early return.
     */
    private int neighbors;
    private int overlaps;
    private int overlapsWing;

    void reset() {
        neighbors = 0;
        overlaps = 0;
        overlapsWing = 0;
    }

    /**
     * @param wing 本机所属联队；只有同联队的重叠机体参与推离。
     * @return 远离方向的单位向量；没有需要推离的僚机时为 null。
     */
    Vector2f update(CombatEngineAPI e, ShipAPI self, FighterWingAPI wing, Vector2f aimDir) {
        reset();
        if (e == null || self == null) return null;
        Vector2f selfLoc = self.getLocation();
        if (selfLoc == null) return null;

        // Floored at 1 so the overlap gap, which is also the weight divisor, can never be zero.
        float rSelf = Math.max(1f, self.getCollisionRadius());
        Iterator<Object> it;
        try {
            it = CombatQueries.nearby(e.getShipGrid(), selfLoc, rSelf);
        } catch (Throwable ignored) {
            return null;
        }
        Vector2f force = new Vector2f(0f, 0f);
        ShipAPI dangerous = null;
        float dangerousDist = Float.MAX_VALUE;
        int neighborCount = 0;
        int overlapCount = 0;
        int overlapWingCount = 0;
        while (it != null && it.hasNext()) {
            Object obj = it.next();
            if (!(obj instanceof ShipAPI other)) continue;
            try {
                // A failure on one ship is swallowed and only drops that ship from the tally, so
                // counts gathered so far survive.
                if (other == self || !other.isAlive() || other.isHulk()) continue;
                if (other.getOwner() != self.getOwner()) continue; // 仅同阵营
                if (other.getVariant() != null && other.getVariant().hasTag("fx_drone"))
                    continue; // 带 fx_drone 标签的机体不参与互避
                if (!(other.isFighter() || other.isDrone())) continue;
                Vector2f loc = other.getLocation();
                if (loc == null) continue;
                // Counts ships of any wing, overlapping or not.
                neighborCount++;

                boolean sameWing = wing != null && other.getWing() == wing;
                float otherRadius = Math.max(1f, other.getCollisionRadius());
                float gap = rSelf + otherRadius;
                float dist = Misc.getDistance(selfLoc, loc);
                // Overlap means the centre distance is below the sum of both radii.
                if (dist >= gap) continue;
                overlapCount++;
                // Ships from another wing, or every ship when wing is null, count as overlaps but
                // never push.
                if (!sameWing) continue; // 只推同联队僚机
                overlapWingCount++;

                Vector2f away = awayFrom(self, other, dist, aimDir);
                if (away == null) continue;
                // Weight grows linearly with depth: radii 10 and 15 give a gap of 25, and at
                // distance 5 the weight is 20/25 = 0.8, while barely touching circles weigh near
                // 0.
                float weight = (gap - dist) / gap;
                force.x += away.x * weight;
                force.y += away.y * weight;
                // Remembers the closest overlapping wingmate whose push direction was found, for
                // the fallback at the end.
                if (dist < dangerousDist) {
                    dangerousDist = dist;
                    dangerous = other;
                }
            } catch (Throwable ignored) {
            }
        }
        neighbors = neighborCount;
        overlaps = overlapCount;
        overlapsWing = overlapWingCount;

        // If the pushes cancel and unit returns null, it falls back to the single closest wingmate
        // so that an overlap still yields a direction.
        Vector2f sep = EvadeGeometry.unit(force);
        if (sep != null) return sep;
        return dangerous == null ? null : awayFrom(self, dangerous, dangerousDist, aimDir);
    }

    int neighbors() { return neighbors; }

    int overlaps() { return overlaps; }

    int overlapsWing() { return overlapsWing; }

    /**
     * Tries three sources in order. First comes the position offset. When the ships are almost on
     * the same point, it uses the velocity difference instead. As a last resort it turns sideways
     * from the aim direction.
     */
    private static Vector2f awayFrom(ShipAPI self, ShipAPI other, float dist, Vector2f aimDir) {
        // 1) 远离 = self - other
        if (dist > 0.001f) {
            Vector2f away = EvadeGeometry.unit(EvadeGeometry.sub(self.getLocation(), other.getLocation()));
            if (away != null) return away;
        }
        // 2) 位置重合时: 远离 = self.vel - other.vel
        Vector2f sv = self.getVelocity();
        Vector2f ov = other.getVelocity();
        if (sv != null && ov != null) {
            Vector2f away = EvadeGeometry.unit(EvadeGeometry.sub(sv, ov));
            if (away != null) return away;
        }
        // 3) 极端退化: 取瞄准方向的正交方向，按 hash 决定左右，使两机分向两侧
        Vector2f dir = aimDir == null ? new Vector2f(1f, 0f) : aimDir;
        // When two ships run this for each other with the same aimDir and distinct hash codes,
        // their signs differ and they get opposite perpendiculars; with a null aimDir the result
        // is (0, sign).
        float sign = self.hashCode() < other.hashCode() ? 1f : -1f;
        // (-y, x) is the direction turned 90 degrees counter-clockwise, then flipped by sign.
        return new Vector2f(-dir.y * sign, dir.x * sign);
    }
}
