// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a hull spec.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.WeaponSlotAPI;

import java.util.List;

public interface ShipHullSpecAPI {

    String getHullId();

    String getHullName();

    ShipAPI.HullSize getHullSize();

    float getCargo();

    int getFighterBays();

    float getSuppliesToRecover();

    boolean isBuiltInMod(String modId);

    void addBuiltInMod(String modId);

    List<String> getBuiltInWings();

    List<WeaponSlotAPI> getAllWeaponSlotsCopy();
}
