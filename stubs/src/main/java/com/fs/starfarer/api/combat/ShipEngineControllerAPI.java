// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a ship's engines.
package com.fs.starfarer.api.combat;

public interface ShipEngineControllerAPI {

    boolean isDisabled();
}
