/*
 * Runs the super-burst charge cycle for one ship on every combat frame and shows its progress to
 * the player. advanceInCombat registers two engine-wide helpers at most once per engine: a damage
 * listener and a time-flow plugin. It then loads the ship's ChargeState, checks whether an outside
 * time boost is active, and lets ChargeTimeline move the state forward against a hull-size quota.
 * That quota is different when the hullmod is an S-mod. Start and end actions are logged, ship
 * time is reconciled, and the player's status line is refreshed, all in that order within the same
 * frame.
 */
package com.melvarix.stardock.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.CombatListenerManagerAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.melvarix.stardock.core.Formatting;
import com.melvarix.stardock.superburst.ChargeDamageRecorder;
import com.melvarix.stardock.superburst.ChargeQuota;
import com.melvarix.stardock.superburst.ChargeState;
import com.melvarix.stardock.superburst.ChargeStates;
import com.melvarix.stardock.superburst.ChargeTimeline;
import com.melvarix.stardock.superburst.TimeDilationStats;
import com.melvarix.stardock.superburst.TimeFlowPlugin;
import com.melvarix.stardock.support.HullmodLog;
import com.melvarix.stardock.support.ShipReaders;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * 超能爆发 —— 船插本体。
 *
 * <p>每帧把本舰的充能状态交给 {@link ChargeTimeline} 推进；外源时流加速生效时，爆发让位，
 * 让位时长计入日志。玩家舰另在状态栏显示爆发/充能进度。
 */
public class SuperBurstHullmod extends BaseHullMod {

    /** 本船插 ID。 */
    public static final String HULLMOD_ID = "star_dock_super_maneuver";

    // 注册未生效的警告各只上报一次
    private static final AtomicBoolean RECORDER_WARNED = new AtomicBoolean(false);
    /**
     * Each flag goes from false to true exactly once per JVM through compareAndSet, so each
     * warning is logged at most once even though registration is retried every frame.
     */
    private static final AtomicBoolean PLUGIN_WARNED = new AtomicBoolean(false);
    // 玩家舰状态栏的键、标题与图标
    private static final Object STATUS_KEY = new Object();
    private static final String STATUS_TITLE = "超能爆发";
    private static final String STATUS_ICON = "graphics/icons/hullsys/temporal_shell.png";

    @Override
    public void advanceInCombat(final ShipAPI ship, final float amount) {
        if (ship == null) return;
        // Ships whose original owner is -1 are left alone entirely.
        if (ship.getOriginalOwner() == -1) return;
        try {
            CombatEngineAPI engine = Global.getCombatEngine();
            if (engine == null) return;
            ensureRecorderRegistered(engine);
            ensureTimeFlowRegistered(engine);

            ChargeState st = ChargeStates.of(engine, ship);
            if (st == null) return;
            // The baseline is captured before foreignBoostActive reads it, so the check in this
            // frame sees the current baseline.
            TimeDilationStats.captureForeignBaseline(ship, st);
            boolean foreignActive = TimeDilationStats.foreignBoostActive(ship, st);

            // 爆发期间被外源加速覆盖的时长
            if (st.isActive() && foreignActive) st.yieldSeconds += Math.max(0f, amount);

            // Advancing returns NONE on most frames; it returns APPLY when a burst starts, and any
            // other action is logged by logAction as the burst ending.
            ChargeTimeline.Action action = ChargeTimeline.advance(
                st, amount, quotaOf(ship), ship.isAlive(), foreignActive);
            if (action != ChargeTimeline.Action.NONE) logAction(ship, action, st);

            // Runs after advance, so ship time matches the state ChargeTimeline just wrote.
            TimeDilationStats.reconcileShipTime(ship, st);
            updatePlayerStatus(engine, ship, st);
        } catch (Throwable t) {
            // Catching Throwable keeps one failing frame from reaching the engine's loop; the
            // state may be partly advanced when the error comes.
            logger().warn("超能爆发：战斗帧推进失败，本帧不做任何事", t);
        }
    }

    /** 记录爆发开始/结束；两种情况都把让位时长归零。 */
    private static void logAction(ShipAPI ship, ChargeTimeline.Action action, ChargeState st) {
        String cycle = Formatting.trim1(ChargeTimeline.ACTIVE_SECONDS);
        if (action == ChargeTimeline.Action.APPLY) {
            st.yieldSeconds = 0f;
            logger().info(tagOf(ship) + "：爆发开始 " + cycle + " 秒（" + TimeDilationStats.summary() + "）");
        } else {
            float yielded = st.yieldSeconds;
            st.yieldSeconds = 0f;
            // Effective time is the fixed burst length minus the yielded time; for example, if
            // ACTIVE_SECONDS were 5 and 1.5 seconds were yielded, the log shows 3.5 effective and
            // 1.5 yielded.
            logger().info(tagOf(ship) + "：爆发结束（实际生效 " + Formatting.trim1(ChargeTimeline.ACTIVE_SECONDS - yielded)
                + " 秒；被让位 " + Formatting.trim1(yielded) + " 秒）");
        }
    }

    private static void ensureRecorderRegistered(CombatEngineAPI engine) {
        CombatListenerManagerAPI manager = engine.getListenerManager();
        if (manager == null) return;
        // The class check keeps it to one recorder per engine no matter how many ships carry the
        // hullmod.
        if (manager.hasListenerOfClass(ChargeDamageRecorder.class)) return;
        ChargeDamageRecorder recorder = new ChargeDamageRecorder();
        manager.addListener(recorder);
        // If the add did not take effect, the class check fails again next frame, so registration
        // is retried each frame while the warning is shown only once.
        if (!manager.hasListener(recorder) && RECORDER_WARNED.compareAndSet(false, true)) {
            logger().warn("超能爆发：伤害监听器注册未生效，本件的充能不会工作（将继续重试，此后不再重复上报）");
        }
    }

    private static void ensureTimeFlowRegistered(CombatEngineAPI engine) {
        // The same one-per-engine, retry-every-frame pattern as the recorder.
        if (engine.hasPluginOfClass(TimeFlowPlugin.class)) return;
        engine.addPlugin(new TimeFlowPlugin());
        if (!engine.hasPluginOfClass(TimeFlowPlugin.class) && PLUGIN_WARNED.compareAndSet(false, true)) {
            logger().warn("超能爆发：整场时间倍率的插件注册未生效，玩家舰的慢动作外观不会出现（将继续重试，此后不再重复上报）");
        }
    }

    /** 充能所需伤害量，S 插另用一套额度。 */
    private float quotaOf(ShipAPI ship) {
        ShipAPI.HullSize size = ship.getHullSize();
        return isSMod(ship) ? ChargeQuota.ofSMod(size) : ChargeQuota.of(size);
    }

    private void updatePlayerStatus(CombatEngineAPI engine, ShipAPI ship, ChargeState st) {
        // Reference comparison: only the ship the player is piloting gets a status line, under the
        // fixed STATUS_KEY.
        if (ship != engine.getPlayerShip()) return;
        boolean foreignActive = TimeDilationStats.foreignBoostActive(ship, st);
        String data;
        if (st.isActive()) {
            data = foreignActive
                ? "爆发暂停（剩 " + Formatting.round1(st.activeTimer) + " 秒，被时流加速覆盖）"
                : "爆发中 " + Formatting.round1(st.activeTimer) + " 秒";
        } else {
            float quota = quotaOf(ship);
            // A quota of zero gives 0% instead of dividing by zero; otherwise the value is
            // truncated and capped, so 1400 of 2800 shows 50 and 3500 of 2800 shows 100.
            int percent = quota > 0f ? Math.min(100, (int) (st.damageAccum / quota * 100f)) : 0;
            // A full charge held back by an outside boost gets its own waiting text instead of a
            // plain 100%.
            data = percent >= 100 && foreignActive
                ? "充能 100%（等时流加速结束）"
                : "充能 " + percent + "%";
        }
        engine.maintainStatusForPlayerShip(STATUS_KEY, STATUS_ICON, STATUS_TITLE, data, false);
    }

    public boolean isApplicableToShip(ShipAPI ship) {
        return getUnapplicableReason(ship) == null;
    }

    public String getUnapplicableReason(ShipAPI ship) {
        if (ship == null) return "无法判定该舰。";
        // A ship that already has this hullmod always stays applicable, before the fighter check
        // runs.
        if (isOursAlreadyInstalled(ship)) return null;
        if (isFighter(ship)) return "战机无法安装本船插。";
        return null;
    }

    private static boolean isOursAlreadyInstalled(ShipAPI ship) {
        return ship.getVariant() != null && ship.getVariant().hasHullMod(HULLMOD_ID);
    }

    private static boolean isFighter(ShipAPI ship) {
        if (ship.getHullSpec() == null) return false;
        return ship.getHullSpec().getHullSize() == ShipAPI.HullSize.FIGHTER;
    }

    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        switch (index) {
            // Fixed strings for indices 0 to 3, whatever the hull size; any other index gives
            // null.
            case 0: return "2800";
            case 1: return "5600";
            case 2: return "12800";
            case 3: return "30400";
            default: return null;
        }
    }

    public String getSModDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if (index == 0) return "25%";
        return null;
    }

    public boolean isSModEffectAPenalty() {
        return true;
    }

    public void addSModEffectSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width,
                                     boolean isForModSpec, boolean isForBuildInList) {
        // spec is the hullmod spec field inherited from BaseHullMod; the section is skipped when
        // it or the tooltip is null.
        if (spec == null || tooltip == null) return;
        String text = spec.getSModDescription(hullSize);
        if (text == null) return;
        String percent = getSModDescriptionParam(0, hullSize);
        if (percent == null) {
            tooltip.addPara(text, 10f);
            return;
        }
        // Doubles every percent sign not followed by s, so the text's own % characters survive
        // formatting while %s placeholders take the negative-highlighted percent.
        tooltip.addPara(text.replaceAll("%(?!s)", "%%"), 10f, Misc.getNegativeHighlightColor(), percent);
    }

    private static String tagOf(ShipAPI ship) {
        // The identity hash tells apart ships that share a name and hull id.
        return "超能爆发[" + ship.getName() + "/" + ShipReaders.hullIdOf(ship) + "#"
            + System.identityHashCode(ship) + "]";
    }

    private static Logger logger() {
        return HullmodLog.of(SuperBurstHullmod.class);
    }
}
