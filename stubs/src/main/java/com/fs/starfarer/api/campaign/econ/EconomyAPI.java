// 游戏 API 的替身（stand-in for the game's API, not the game's code）: the sector economy.
package com.fs.starfarer.api.campaign.econ;

import java.util.List;

public interface EconomyAPI {

    List<MarketAPI> getMarketsCopy();
}
