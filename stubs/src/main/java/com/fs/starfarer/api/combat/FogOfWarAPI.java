// 游戏 API 的替身（stand-in for the game's API, not the game's code）: one side's fog of war.
package com.fs.starfarer.api.combat;

public interface FogOfWarAPI {

    boolean isVisible(CombatEntityAPI entity);
}
