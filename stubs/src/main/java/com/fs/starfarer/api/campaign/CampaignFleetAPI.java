// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a fleet on the campaign map.
package com.fs.starfarer.api.campaign;

public interface CampaignFleetAPI extends SectorEntityToken {

    boolean isPlayerFleet();

    FactionAPI getFaction();

    FleetDataAPI getFleetData();

    BattleAPI getBattle();
}
