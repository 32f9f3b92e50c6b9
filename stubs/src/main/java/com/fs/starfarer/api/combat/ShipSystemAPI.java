// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a ship system in combat.
package com.fs.starfarer.api.combat;

public interface ShipSystemAPI {

    String getId();

    ShipSystemSpecAPI getSpecAPI();

    boolean isActive();

    boolean isOn();

    boolean isOutOfAmmo();

    boolean canBeActivated();

    float getCooldownRemaining();

    int getAmmo();

    float getFluxPerUse();
}
