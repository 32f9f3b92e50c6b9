// 游戏 API 的替身（stand-in for the game's API, not the game's code）: game settings and spec lookups.
package com.fs.starfarer.api;

import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface SettingsAPI {

    List<FighterWingSpecAPI> getAllFighterWingSpecs();

    FighterWingSpecAPI getFighterWingSpec(String wingId);

    ShipHullSpecAPI getHullSpec(String hullId);

    WeaponSpecAPI getWeaponSpec(String weaponId);

    String getSpriteName(String category, String id);

    JSONObject loadJSON(String filename, String modId) throws IOException, JSONException;
}
