/*
 * Applies and removes the burst's time effects: a ×3 multiplier on the ship's own time stat under
 * SHIP_KEY, and a ×1/3 multiplier on the combat engine's time stat under ENGINE_KEY. It also keeps
 * the burst from stacking with other speed-ups: captureForeignBaseline records the ship's time
 * multiplier once per battle, and foreignBoostActive compares the current value, with this class's
 * own multiplier divided out, against that baseline times 1.5. reconcileShipTime sets or removes
 * the ship modifier to match the state on each call, so calling it again with the same state
 * changes nothing, and TimeFlowPlugin drives setEngineTime the same way.
 */
package com.melvarix.stardock.superburst;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipAPI;
import com.melvarix.stardock.core.Formatting;
import com.melvarix.stardock.support.HullmodLog;

/**
 * 时间膨胀：超能爆发期间给自身时间倍率 TIME_MULT，并可把整场战斗的时间倍率降为 ENGINE_MULT。
 *
 * <p>若自身时流已被其他来源抬高到超过入场基线 × FOREIGN_BOOST_RATIO，本件让位、不再叠加。
 */
public final class TimeDilationStats {

    /** 超能爆发期间的自身时间倍率。 */
    public static final float TIME_MULT = 3.0f;

    /** 整场战斗时间的拖慢倍数（画面 ÷k）。 */
    public static final float ENGINE_SLOWDOWN = 3.0f;

    /** 整场战斗时间的乘数。 */
    public static final float ENGINE_MULT = 1f / ENGINE_SLOWDOWN;

    /** 自身时间倍率的修正 key。 */
    public static final String SHIP_KEY = "star_dock_super_maneuver";

    /** 整场战斗时间倍率的修正 key。 */
    public static final String ENGINE_KEY = "star_dock_super_maneuver_engine";

    /** 让位阈值：自身时流现值超过基线的这一倍数即视为外来加速。 */
    public static final float FOREIGN_BOOST_RATIO = 1.5f;

    private TimeDilationStats() {}

    /** 按状态落实/撤销自身时间倍率：爆发中且无外来加速时施加，否则撤销。 */
    public static void reconcileShipTime(ShipAPI ship, ChargeState state) {
        if (ship == null) return;
        if (ship.getMutableStats() == null) return;
        MutableStat shipTime = ship.getMutableStats().getTimeMult();
        if (shipTime == null) return;
        if (state != null && state.isActive() && !foreignBoostActive(ship, state)) {
            shipTime.modifyMult(SHIP_KEY, TIME_MULT);
        } else {
            shipTime.unmodify(SHIP_KEY);
        }
    }

    /** 捕获本场的时流基线（低于 1 按 1 计），并记日志。 */
    public static void captureForeignBaseline(ShipAPI ship, ChargeState state) {
        if (ship == null || state == null) return;
        if (state.foreignBaseline > 0f) return; // 只记第一次，之后不覆盖
        float raw = foreignBoostValue(ship);
        // Values below 1 are raised to 1, so a captured baseline is always at least 1 and the
        // check above skips every later call. Example: a raw 1.2 is stored as is and logged as
        // 20%.
        float baseline = raw >= 1f ? raw : 1f;
        state.foreignBaseline = baseline;
        HullmodLog.of(TimeDilationStats.class).info("超能爆发[" + ship.getName() + "]：入场时流基线 "
                + Formatting.trim1((baseline - 1f) * 100f) + "%（让位阈值 = 基线 ×" + Formatting.trim1(FOREIGN_BOOST_RATIO)
                + "，本场按此判定）");
    }

    /** 自身时流是否被外来加速抬过阈值。 */
    public static boolean foreignBoostActive(ShipAPI ship, ChargeState state) {
        return foreignBoostActive(foreignBoostValue(ship), state == null ? 0f : state.foreignBaseline);
    }

    /** 现值是否超过基线 × FOREIGN_BOOST_RATIO；基线低于 1（含未捕获）按 1 计。 */
    public static boolean foreignBoostActive(float foreign, float baseline) {
        float base = baseline >= 1f ? baseline : 1f;
        // Example: a baseline of 1.2 gives a threshold of 1.8; a current value of 2.0 yields,
        // while 1.6 does not.
        return foreign > base * FOREIGN_BOOST_RATIO;
    }

    /** 自身时流现值，已除去本件自己的 TIME_MULT；取不到时返回 1。 */
    public static float foreignBoostValue(ShipAPI ship) {
        MutableStat shipTime = shipTimeOf(ship);
        if (shipTime == null) return 1f;
        float composed = shipTime.getModifiedValue();
        // Dividing out TIME_MULT leaves only the other sources. Example: with our ×3 and another
        // ×2, composed is 6 and this returns 2; without our modifier composed is returned
        // unchanged.
        return shipTime.getMultStatMod(SHIP_KEY) != null ? composed / TIME_MULT : composed;
    }

    // ---- 整场战斗减速 ----

    /** 整场减速是否启用。 */
    public static boolean engineSlowdownEnabled() {
        return ENGINE_SLOWDOWN > 0f;
    }

    /** 施加或撤销整场战斗时间倍率；未启用时只允许撤销。 */
    static void setEngineTime(CombatEngineAPI engine, boolean on) {
        if (engine == null) return;
        MutableStat engineTime = engine.getTimeMult();
        if (engineTime == null) return;
        // Removal is always allowed, so an engine modifier left in place can still be cleared
        // while the slowdown is disabled.
        if (on && !engineSlowdownEnabled()) return;
        if (on) engineTime.modifyMult(ENGINE_KEY, ENGINE_MULT);
        else engineTime.unmodify(ENGINE_KEY);
    }

    /** 取舰船的时间倍率 stat；任一环为空返回 null。 */
    private static MutableStat shipTimeOf(ShipAPI ship) {
        if (ship == null || ship.getMutableStats() == null) return null;
        return ship.getMutableStats().getTimeMult();
    }

    // ---- 文案 ----

    /** 时间倍率的一行说明。 */
    public static String summary() {
        // Chosen by engineSlowdownEnabled so the text matches what setEngineTime would apply.
        if (!engineSlowdownEnabled()) {
            return "自身时间流速 ×" + Formatting.trim1(TIME_MULT) + "（画面 ×1，不减速）";
        }
        return "自身时间流速 ×" + Formatting.trim1(TIME_MULT) + "（画面 ÷" + Formatting.trim1(ENGINE_SLOWDOWN) + "）";
    }

    /** 整场战斗时间倍率现值文本；引擎或倍率不可用时为「未知」。 */
    public static String engineValueText(CombatEngineAPI engine) {
        if (engine == null || engine.getTimeMult() == null) return "未知";
        return Formatting.trim1(engine.getTimeMult().getModifiedValue());
    }
}
