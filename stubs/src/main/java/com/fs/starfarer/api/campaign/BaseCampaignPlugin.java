// 游戏 API 的替身（stand-in for the game's API, not the game's code）: campaign plugin base; picks nothing by default.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.PluginPick;

public class BaseCampaignPlugin implements CampaignPlugin {

    public String getId() {
        return null;
    }

    public boolean isTransient() {
        return false;
    }

    public PluginPick<InteractionDialogPlugin> pickInteractionDialogPlugin(SectorEntityToken interactionTarget) {
        return null;
    }

    public PluginPick<InteractionDialogPlugin> pickInteractionDialogPlugin(Object param,
            SectorEntityToken interactionTarget) {
        return null;
    }
}
