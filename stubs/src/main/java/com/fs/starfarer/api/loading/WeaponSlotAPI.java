// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a weapon slot on a hull.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.WeaponAPI;

import org.lwjgl.util.vector.Vector2f;

public interface WeaponSlotAPI {

    String getId();

    boolean isDecorative();

    boolean isBuiltIn();

    boolean isSystemSlot();

    WeaponAPI.WeaponType getWeaponType();

    WeaponAPI.WeaponSize getSlotSize();

    Vector2f getLocation();
}
