/*
 * Hooks into interaction-dialog selection only to install temporary hull mods on an NPC fleet
 * before the dialog opens. Both pick methods return null, so they never supply a dialog plugin of
 * their own. Non-fleet targets are ignored, and install failures are logged, not rethrown.
 */
package com.melvarix.stardock.encounter;

import com.fs.starfarer.api.PluginPick;
import com.fs.starfarer.api.campaign.BaseCampaignPlugin;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.melvarix.stardock.support.HullmodLog;

import org.apache.log4j.Logger;

/**
 * 交互对话前给遇到的 NPC 舰队临时加装 hullmod，只对舰队目标生效；本插件不提供对话插件。
 */
public class NpcCarrierEncounterPlugin extends BaseCampaignPlugin {

    public static final String PLUGIN_ID = "star_dock_npc_carrier_hangar";

    @Override
    public String getId() { return PLUGIN_ID; }

    @Override
    public boolean isTransient() { return true; }

    @Override
    public PluginPick<InteractionDialogPlugin> pickInteractionDialogPlugin(SectorEntityToken interactionTarget) {
        installBeforeDialog(interactionTarget);
        return null;
    }

    @Override
    public PluginPick<InteractionDialogPlugin> pickInteractionDialogPlugin(Object interactionTarget,
                                                                           SectorEntityToken interactionWith) {
        // In this overload the fleet to check is interactionWith, not the untyped
        // interactionTarget.
        installBeforeDialog(interactionWith);
        return null;
    }

    private void installBeforeDialog(SectorEntityToken target) {
        if (!(target instanceof CampaignFleetAPI)) return;   // 非舰队交互不动
        try {
            NpcCarrierHangar.installOnFleet((CampaignFleetAPI) target);
        } catch (Throwable t) {
            // After a failure the encounter goes on, with the fleet treated as having nothing
            // installed.
            log().warn("货舱改机库：舰队相遇临时加装船插失败（交互目标 = "
                    + target.getName() + "）—— 本次相遇按未加装处理", t);
        }
    }

    private static Logger log() { return HullmodLog.of(NpcCarrierEncounterPlugin.class); }
}
