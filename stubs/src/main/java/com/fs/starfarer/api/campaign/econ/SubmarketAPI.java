// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a submarket (storage, open market...).
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.CargoAPI;

public interface SubmarketAPI {

    CargoAPI getCargo();
}
