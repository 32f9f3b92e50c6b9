// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a hullmod spec.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.ShipAPI;

public interface HullModSpecAPI {

    String getSModDescription(ShipAPI.HullSize hullSize);
}
