// 游戏 API 的替身（stand-in for the game's API, not the game's code）: the outcome of applied damage.
package com.fs.starfarer.api.combat.listeners;

public interface ApplyDamageResultAPI {

    float getDamageToShields();

    float getTotalDamageToArmor();

    float getDamageToHull();

    boolean isDps();
}
