/*
 * Turns a raw danger value into an integer level from 0 to 3 and a WingMoveMode, and picks which
 * side of the straight line to a target to detour on. Every method is a pure function of its
 * arguments. A null mode allows stopping with no speed floor, and a null danger field gives no
 * side preference.
 */
package com.melvarix.stardock.fighterai;

import org.lwjgl.util.vector.Vector2f;

/**
 * 成员移动所用的危险等级取整与侧向选择（无状态）。
 */
final class MemberMoveGate {

    private MemberMoveGate() {
    }

    /** 按危险等级求移动模式。 */
    static WingMoveMode modeFor(float level, boolean stimulantBypass) {
        return WingMoveMode.resolve(levelOf(level), stimulantBypass);
    }

    /**
     * 把危险等级四舍五入并钳到 [0,3]，非有限值按 0。
     */
    static int levelOf(float level) {
        // NaN or infinity counts as level 0. Examples: 2.5 rounds to 3, -0.4 gives 0, and 7.2 is
        // capped at 3.
        if (!FighterMotion.isFinite(level)) return 0;
        int lv = Math.round(level);
        if (lv < 0) return 0;
        if (lv > 3) return 3;
        return lv;
    }

    /** 模式是否允许停住；模式为空时允许。 */
    static boolean canStop(WingMoveMode mode) {
        return mode == null || mode.canStop();
    }

    /** 模式的最低速度比例；模式为空时为 0。 */
    static float floorFraction(WingMoveMode mode) {
        return mode == null ? 0f : mode.floorSpeedFraction();
    }

    /**
     * 在起点两侧沿法向各偏移 {@code probe} 采样到终点的最高危险等级，返回绕行方向。
     * 无危险场或起终点重合时返回 0。
     */
    static int rejoinLowSide(float mx, float my, float tx, float ty, float probe,
                              int owner,
                              int preferred,
                              DangerField df, WingFormation.Layout layout) {
        if (df == null) return 0;
        float dx = tx - mx, dy = ty - my;
        float w = (float) Math.sqrt(dx * dx + dy * dy);
        // The negated comparison also sends NaN lengths to 0.
        if (!(w > 0.0001f)) return 0;
        float r = Math.max(1f, probe);
        // (px, py) is the direction to the target turned a quarter turn, with length r. From (0,0)
        // to (10,0) with probe 50 it is (0,50), so the two samples sit at (0,50) and (0,-50).
        float px = -dy / w * r;
        float py = dx / w * r;
        float lx = mx + px, ly = my + py;      // left  = P + n
        float rx = mx - px, ry = my - py;      // right = P − n
        int dl = WingTargeting.worstLevelAt(lx, ly, tx, ty, owner, df, layout);
        int dr = WingTargeting.worstLevelAt(rx, ry, tx, ty, owner, df, layout);
        return WingTargeting.orbitDirection(0f, dl, dr, preferred);
    }

    /**
     * 起点指向终点方向的单位法向：{@code side} 为 1 取左侧、-1 取右侧；
     * 其他取值或起终点重合时返回 null。
     */
    static Vector2f sideUnit(float mx, float my, float tx, float ty, int side) {
        if (side == 1 || side == -1) {
            float dx = tx - mx, dy = ty - my;
            float w = (float) Math.sqrt(dx * dx + dy * dy);
            if (!(w > 0.0001f)) return null;
            // This is the same perpendicular as in rejoinLowSide but of unit length, so side 1
            // matches that method's left sample.
            float px = -dy / w, py = dx / w;
            return side > 0
                    ? new Vector2f(px, py) : new Vector2f(-px, -py);
        }
        return null;
    }

}
