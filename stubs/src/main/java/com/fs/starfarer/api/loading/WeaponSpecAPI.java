// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a weapon spec.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.WeaponAPI;

public interface WeaponSpecAPI {

    String getWeaponName();

    WeaponAPI.WeaponType getType();

    boolean usesAmmo();

    int getMaxAmmo();

    WeaponAPI.DerivedWeaponStatsAPI getDerivedStats();
}
