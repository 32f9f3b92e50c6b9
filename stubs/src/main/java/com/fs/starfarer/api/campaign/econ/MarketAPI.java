// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a market.
package com.fs.starfarer.api.campaign.econ;

import java.util.List;

public interface MarketAPI {

    List<SubmarketAPI> getSubmarketsCopy();
}
