// 游戏 API 的替身（stand-in for the game's API, not the game's code）: campaign event listener base with no-op
// callbacks. permaRegister = true registers the listener with Global.getSector() (addTransientListener is
// the only listener-adding call this API has); false leaves registration to the caller.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.Global;

public class BaseCampaignEventListener implements CampaignEventListener {

    public BaseCampaignEventListener(boolean permaRegister) {
        if (permaRegister) {
            SectorAPI sector = Global.getSector();
            if (sector != null) sector.addTransientListener(this);
        }
    }

    public void reportBattleOccurred(CampaignFleetAPI primaryWinner, BattleAPI battle) {
    }

    public void reportBattleFinished(CampaignFleetAPI primaryWinner, BattleAPI battle) {
    }

    public void reportFleetDespawned(CampaignFleetAPI fleet, FleetDespawnReason reason, Object param) {
    }
}
