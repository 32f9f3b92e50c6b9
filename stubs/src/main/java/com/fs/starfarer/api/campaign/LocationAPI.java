// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a location (star system, hyperspace).
package com.fs.starfarer.api.campaign;

import java.util.List;

public interface LocationAPI {

    List<CampaignFleetAPI> getFleets();
}
