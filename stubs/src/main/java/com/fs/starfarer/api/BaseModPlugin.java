// 游戏 API 的替身（stand-in for the game's API, not the game's code）: mod entry-point base class.
package com.fs.starfarer.api;

import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

public class BaseModPlugin {

    public void onApplicationLoad() throws Exception {
    }

    public void onGameLoad(boolean newGame) {
    }

    public void beforeGameSave() {
    }

    public PluginPick<ShipAIPlugin> pickShipAI(FleetMemberAPI member, ShipAPI ship) {
        return null;
    }
}
