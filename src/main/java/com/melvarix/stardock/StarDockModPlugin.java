/*
 * Acts as the mod's entry point and wires the hullmod subsystems into the game's lifecycle
 * callbacks. At application load it logs the hullmod list and applies the wing flux compatibility
 * step. On every new or loaded game it runs the player-only guard, clears leftover temporary NPC
 * installs, then mounts the hangar sweeper script, the encounter plugin and the battle-end
 * listener, in that order. Before each save it strips temporary installs again, reapplies the
 * guard and clears faction hangar leftovers. In combat, each AI pick first makes sure the
 * anti-fighter rule is attached to the current engine.
 */
package com.melvarix.stardock;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.PluginPick;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.melvarix.stardock.antifighter.AntiFighterPlugin;
import com.melvarix.stardock.cargohangar.FactionWingCleanup;
import com.melvarix.stardock.cargohangar.VirtualWingSpecs;
import com.melvarix.stardock.encounter.NpcCarrierBattleCleanup;
import com.melvarix.stardock.encounter.NpcCarrierEncounterPlugin;
import com.melvarix.stardock.encounter.NpcCarrierHangar;
import com.melvarix.stardock.fighterai.WingAiPicker;
import com.melvarix.stardock.hullmods.CargoToHangarSweeper;
import com.melvarix.stardock.npcguard.PlayerOnlyGuard;
import com.melvarix.stardock.support.HullmodLog;
import com.melvarix.stardock.support.WingFluxCompat;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/*
 * 星坞船插集 · 插件主入口
 *
 *  onApplicationLoad()  ← 记加载日志，调用 WingFluxCompat.apply()
 *  onGameLoad()         ← 每次进档/读档：
 *        ├ PlayerOnlyGuard.apply
 *        ├ NpcCarrierHangar.cleanupTemporary  清理遗留的临时加装
 *        ├ mountHangarSweeper()       挂兜底脚本
 *        ├ registerNpcCarrierPlugin() 注册舰队相遇用的 CampaignPlugin
 *        └ mountBattleCleanup()       注册战斗结束监听
 *  beforeGameSave()     ← 存档前：清理临时加装、PlayerOnlyGuard.apply、清理势力机库残留
 *  pickShipAI()         ← 确保对空规则已挂载，再挑选 AI 插件
 *
 *  日志统一 tag：[star_dock_hullmods]
 */
public class StarDockModPlugin extends BaseModPlugin {

    /** 模组版本号，用于加载日志中的「version=」字样。 */
    public static final String MOD_VERSION = "0.26.1";

    /** 当前包含的所有船插（日志播报用）。 */
    public static final String[] HULLMOD_NAMES = {"货舱改弹药库", "闲置挂架", "导弹增压舱",
            "货舱改机库", "改装机库2", "后备机库", "货舱改机库·守卫", "超能爆发"};

    @Override
    public void onApplicationLoad() throws Exception {
        // Joins the names with " + " separators and skips the separator before the first entry, so
        // three names give "A + B + C".
        StringBuilder names = new StringBuilder();
        for (String n : HULLMOD_NAMES) {
            if (names.length() > 0) names.append(" + ");
            names.append(n);
        }
        logger().info("[star_dock_hullmods] 星坞船插集已加载（船插：" + names + "），version=" + MOD_VERSION);
        logger().info("[star_dock_hullmods] star_dock_hullmods: loaded（version=" + MOD_VERSION + "）");
        WingFluxCompat.apply();
    }

    @Override
    public void onGameLoad(boolean newGame) {
        // The label passed to the guard only tells a new game apart from a loaded save; the same
        // call runs in both cases.
        PlayerOnlyGuard.apply(newGame ? "onGameLoad(新档)" : "onGameLoad(读档)");
        // 清理上次遗留的 NPC 临时加装
        NpcCarrierHangar.cleanupTemporary("onGameLoad");
        // Each of the three mount steps catches its own failure, so if one step fails the others
        // still run.
        mountHangarSweeper();
        registerNpcCarrierPlugin();
        mountBattleCleanup();
    }

    @Override
    public PluginPick<ShipAIPlugin> pickShipAI(FleetMemberAPI member, ShipAPI ship) {
        // 确保对空规则已挂载到当前战斗引擎（幂等），再交给 WingAiPicker 挑选 AI
        AntiFighterPlugin.ensureAttached(Global.getCombatEngine());
        // The attach check above runs for every ship but returns early once the plugin is present,
        // and the picker's result is passed through unchanged.
        return WingAiPicker.pick(member, ship);
    }

    /** 挂货舱改机库的兜底脚本（先按类摘掉旧的，再挂新的）。 */
    private void mountHangarSweeper() {
        try {
            // Without a sector there is nowhere to add a script, so the step is skipped without
            // logging.
            if (Global.getSector() == null) return;
            // Every existing sweeper is removed by class before one is added, so repeated game
            // loads do not stack duplicate scripts.
            Global.getSector().removeScriptsOfClass(CargoToHangarSweeper.class);
            Global.getSector().addScript(new CargoToHangarSweeper());
            logger().info("[star_dock_hullmods] 货舱改机库：兜底脚本已挂上（卸掉船插后收回内置机库用；回收通道="
                    + VirtualWingSpecs.reclaimChannelReading() + "）");
        } catch (Throwable t) {
            logger().warn("[star_dock_hullmods] 货舱改机库：兜底脚本挂载失败 —— 卸掉船插后内置机库将无法自动收回", t);
        }
    }

    /**
     * 注册 {@link NpcCarrierEncounterPlugin}，让有机库的 NPC 舰在相遇对话框出现前加装货舱改机库。
     * 失败只记一行日志，不影响其余功能。
     */
    private void registerNpcCarrierPlugin() {
        try {
            if (Global.getSector() == null) return;
            Global.getSector().registerPlugin(new NpcCarrierEncounterPlugin());
            logger().info("[star_dock_hullmods] 舰队相遇临时加装船插：已注册 CampaignPlugin（star_dock_npc_carrier_hangar）—— 有机库的 NPC 舰在相遇对话框出现前加装货舱改机库");
        } catch (Throwable t) {
            logger().warn("[star_dock_hullmods] 舰队相遇临时加装船插：CampaignPlugin 注册失败 —— 本次游戏不会给 NPC 舰队加装（其余功能不受影响）", t);
        }
    }

    @Override
    public void beforeGameSave() {
        // Temporary installs are stripped first so that they are not written into the save; the
        // guard and the faction cleanup follow.
        NpcCarrierHangar.cleanupTemporary("beforeGameSave");
        PlayerOnlyGuard.apply("beforeGameSave");
        FactionWingCleanup.beforeGameSave();
    }

    /**
     * 注册战斗结束监听 {@link NpcCarrierBattleCleanup}：战斗结束时摘除临时加装并回收。
     */
    private void mountBattleCleanup() {
        try {
            if (Global.getSector() == null) return;
            // 先摘掉已有的同类监听，再挂新的，避免重复注册
            List<CampaignEventListener> old = new ArrayList<>(Global.getSector().getAllListeners());
            for (CampaignEventListener l : old) {
                if (l instanceof NpcCarrierBattleCleanup) Global.getSector().removeListener(l);
            }
            // It is added only after every earlier instance has been removed, so at most one
            // cleanup listener from this code is active.
            Global.getSector().addTransientListener(new NpcCarrierBattleCleanup());
            logger().info("[star_dock_hullmods] 舰队相遇临时加装船插：已注册战斗结束监听（临时加装的 ⑤ 在战斗结束时摘除并回收）");
        } catch (Throwable t) {
            logger().warn("[star_dock_hullmods] 舰队相遇临时加装船插：监听注册失败 —— 临时加装只能等存盘 / 兜底脚本回收", t);
        }
    }

    private static Logger logger() {
        // Looks up the class logger through HullmodLog on each call instead of keeping it in a
        // field.
        return HullmodLog.of(StarDockModPlugin.class);
    }
}
