// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a ship's flux state.
package com.fs.starfarer.api.combat;

public interface FluxTrackerAPI {

    boolean isOverloadedOrVenting();
}
