// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a ship variant (hull + loadout).
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Declares only part of the game's ShipVariantAPI methods.
 */
public interface ShipVariantAPI {

    ShipVariantAPI clone();

    String getHullVariantId();

    ShipHullSpecAPI getHullSpec();

    void setHullSpecAPI(ShipHullSpecAPI hullSpec);

    boolean hasHullMod(String id);

    boolean hasTag(String tag);

    Set<String> getPermaMods();

    Set<String> getSMods();

    void addMod(String id);

    void removeMod(String id);

    Collection<String> getFittedWeaponSlots();

    WeaponSlotAPI getSlot(String slotId);

    String getWeaponId(String slotId);

    WeaponSpecAPI getWeaponSpec(String slotId);

    List<String> getWings();

    String getWingId(int index);

    void setWingId(int index, String wingId);
}
