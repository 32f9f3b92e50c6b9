// 游戏 API 的替身（stand-in for the game's API, not the game's code）: an entity on the campaign map.
package com.fs.starfarer.api.campaign;

public interface SectorEntityToken {

    String getId();

    String getName();
}
