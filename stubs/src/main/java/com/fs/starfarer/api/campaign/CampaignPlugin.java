// 游戏 API 的替身（stand-in for the game's API, not the game's code）: marker for campaign plugins, with pick priorities.
package com.fs.starfarer.api.campaign;

public interface CampaignPlugin {

    enum PickPriority {
        MOD_GENERAL
    }
}
