// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a carrier's fighter launch bay.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.WeaponSlotAPI;

import org.lwjgl.util.vector.Vector2f;

public interface FighterLaunchBayAPI {

    FighterWingAPI getWing();

    ShipAPI getShip();

    WeaponSlotAPI getWeaponSlot();

    Vector2f getLandingLocation(ShipAPI fighter);

    void makeCurrentIntervalFast();

    void land(ShipAPI fighter);
}
