// 游戏 API 的替身（stand-in for the game's API, not the game's code）: marker for campaign event listeners.
package com.fs.starfarer.api.campaign;

public interface CampaignEventListener {

    enum FleetDespawnReason {
    }
}
