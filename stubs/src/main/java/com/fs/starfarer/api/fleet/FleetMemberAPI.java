// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a ship in a fleet.
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;

public interface FleetMemberAPI {

    String getId();

    ShipVariantAPI getVariant();

    void setVariant(ShipVariantAPI variant, boolean withRefit, boolean withStatsUpdate);

    ShipHullSpecAPI getHullSpec();

    boolean isFighterWing();

    boolean isStation();
}
