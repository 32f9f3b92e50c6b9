// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a faction and what it knows.
package com.fs.starfarer.api.campaign;

import java.util.Set;

public interface FactionAPI {

    String getId();

    boolean isPlayerFaction();

    Set<String> getKnownHullMods();

    Set<String> getPriorityHullMods();

    Set<String> getKnownFighters();

    Set<String> getPriorityFighters();

    void removeKnownFighter(String wingId);

    void removePriorityFighter(String wingId);
}
