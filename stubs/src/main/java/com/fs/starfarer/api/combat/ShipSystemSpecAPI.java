// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a ship system's spec.
package com.fs.starfarer.api.combat;

import org.json.JSONObject;

public interface ShipSystemSpecAPI {

    ShipSystemAIScript getAIScript();

    boolean isToggle();

    JSONObject getSpecJson();
}
