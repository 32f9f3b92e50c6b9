/*
 * Listens for campaign events and asks NpcCarrierHangar to strip the temporary hull mods from NPC
 * fleets whenever a battle ends or a fleet despawns. Each handler catches any Throwable and only
 * logs a warning, so a failed cleanup never escapes into event dispatch. The log text says
 * leftovers are collected later, on save or by a fallback script.
 */
package com.melvarix.stardock.encounter;

import com.fs.starfarer.api.campaign.BaseCampaignEventListener;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.melvarix.stardock.support.HullmodLog;

/**
 * 战斗结束 / 舰队消失时清理 NPC 舰队的临时加装。
 *
 * <ul>
 *   <li>{@link CampaignEventListener#reportBattleOccurred}：按 battle 清理。</li>
 *   <li>{@link CampaignEventListener#reportBattleFinished}：按 battle 清理。</li>
 *   <li>{@link CampaignEventListener#reportFleetDespawned}：按舰队清理，仍有临时加装时再整体兜底清理。</li>
 * </ul>
 */
public class NpcCarrierBattleCleanup extends BaseCampaignEventListener {

    public NpcCarrierBattleCleanup() {
        super(false);
    }

    @Override
    public void reportBattleOccurred(CampaignFleetAPI primaryWinner, BattleAPI battle) {
        try {
            // The second argument labels which callback triggered the cleanup.
            // reportBattleFinished runs the same battle cleanup under its own label.
            NpcCarrierHangar.cleanupBattle(battle, "reportBattleOccurred");
        } catch (Throwable t) {
            HullmodLog.of(NpcCarrierBattleCleanup.class).warn(
                    "货舱改机库：战斗结束清理失败（下一次存盘 / 兜底脚本再收）", t);
        }
    }

    @Override
    public void reportBattleFinished(CampaignFleetAPI primaryWinner, BattleAPI battle) {
        try {
            NpcCarrierHangar.cleanupBattle(battle, "reportBattleFinished");
        } catch (Throwable t) {
            HullmodLog.of(NpcCarrierBattleCleanup.class).warn(
                    "货舱改机库：自动战斗结束清理失败（下一次存盘 / 兜底脚本再收）", t);
        }
    }

    @Override
    public void reportFleetDespawned(CampaignFleetAPI fleet, FleetDespawnReason reason, Object param) {
        try {
            // Per-fleet cleanup runs first. The global sweep below runs only if temporary installs
            // are still recorded afterwards, so a single despawn can also clear installs left by
            // other fleets.
            NpcCarrierHangar.cleanupFleet(fleet, "reportFleetDespawned");
            // 仍有临时加装残留时整体兜底清理
            if (NpcCarrierHangar.hasTemporaryInstalls()) {
                NpcCarrierHangar.cleanupTemporary("reportFleetDespawned");
            }
        } catch (Throwable t) {
            HullmodLog.of(NpcCarrierBattleCleanup.class).warn(
                    "货舱改机库：舰队消失清理失败（下一次存盘 / 兜底脚本再收）", t);
        }
    }
}
