/*
 * Runs every combat frame to keep the engine-wide slowdown in step with the player ship's burst.
 * advance asks shouldBeOn whether the slowdown should be on, checks whether ENGINE_KEY is
 * currently present on the engine's time stat, and only when the two differ calls
 * TimeDilationStats.setEngineTime, reads the result back and logs the switch. Because it compares
 * against the stat's current state each frame rather than a flag of its own, the modifier is
 * removed on the first frame after the burst ends or the player ship dies.
 */
package com.melvarix.stardock.superburst;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.melvarix.stardock.core.Formatting;
import com.melvarix.stardock.support.HullmodLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 整场战斗减速的对账循环：每帧比对"应否减速"与引擎上是否已挂着本件的修正，不一致时才写入。
 *
 * <p>玩家舰存活且处于超能爆发、且自身时流未被外来加速抬过阈值时才减速。
 */
public final class TimeFlowPlugin extends BaseEveryFrameCombatPlugin {

    /** 告警只上报一次。 */
    private final AtomicBoolean warned = new AtomicBoolean(false);

    /**
     * The flag belongs to this plugin instance, so each instance logs one warning at most,
     * whichever of advance or verify reaches it first.
     */
    private void warnOnce(String message, Throwable t) {
        if (!warned.compareAndSet(false, true)) return;
        if (t == null) HullmodLog.of(TimeFlowPlugin.class).warn(message);
        else HullmodLog.of(TimeFlowPlugin.class).warn(message, t);
    }

    @Override
    public void init(CombatEngineAPI engine) {
        // 战斗开始时报告整场减速是否启用。
        try {
            HullmodLog.of(TimeFlowPlugin.class).info(TimeDilationStats.engineSlowdownEnabled()
                    ? "超能爆发：整场时间倍率已启用（画面 ÷" + Formatting.trim1(TimeDilationStats.ENGINE_SLOWDOWN) + "）"
                    : "超能爆发：整场时间倍率 ×1（不减速）");
        } catch (Throwable ignored) {
            // 日志失败不影响战斗。
        }
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        try {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) return;
        MutableStat engineTime = engine.getTimeMult();
        if (engineTime == null) return;
        boolean want = shouldBeOn(engine);
        boolean has = engineTime.getMultStatMod(TimeDilationStats.ENGINE_KEY) != null;
        // Returning early on frames where nothing changed leaves the engine stat untouched.
        if (want == has) return; // 已一致，无需写入

        TimeDilationStats.setEngineTime(engine, want);
        verify(engineTime, want);
        logToggle(want);
        } catch (Throwable t) {
            warnOnce("超能爆发：整场时间倍率的对账失败，本次战斗的慢动作可能残留（本场不再重复上报）", t);
        }
    }

    /** 是否应施加整场减速。 */
    private static boolean shouldBeOn(CombatEngineAPI engine) {
        if (!TimeDilationStats.engineSlowdownEnabled()) return false;
        ShipAPI player = engine.getPlayerShip();
        if (player == null || !player.isAlive()) return false;
        // Uses peek rather than of, so checking the player ship never creates a charge state for
        // it.
        ChargeState state = ChargeStates.peek(engine, player);
        if (state == null || !state.isActive()) return false;
        // 自身时流已被外来加速抬过阈值时让位。
        return !TimeDilationStats.foreignBoostActive(player, state);
    }

    /** 写入后回读：未生效时告警。 */
    private void verify(MutableStat engineTime, boolean want) {
        // Read back from the same stat object that was fetched before the write.
        boolean now = engineTime.getMultStatMod(TimeDilationStats.ENGINE_KEY) != null;
        if (now == want) return;
        warnOnce("超能爆发：整场时间倍率的写入没有生效（期望" + (want ? "接管" : "交还")
                + "，读回却相反；本场不再重复上报）", null);
    }

    /** 记录接管/交还及当前倍率。 */
    private static void logToggle(boolean on) {
        HullmodLog.of(TimeFlowPlugin.class).info("超能爆发：整场战斗时间倍率" + (on ? "已接管" : "已交还")
                + "（现在 ×" + currentValueText() + "）");
    }

    /** 当前整场时间倍率文本；出错时为「未知」。 */
    private static String currentValueText() {
        // Guarded on its own so that a failure while building the log text yields 未知 instead of
        // reaching the catch in advance.
        try {
            CombatEngineAPI engine = Global.getCombatEngine();
            return TimeDilationStats.engineValueText(engine);
        } catch (Throwable t) {
            return "未知";
        }
    }
}
