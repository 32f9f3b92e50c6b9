// 游戏 API 的替身（stand-in for the game's API, not the game's code）: the combat engine.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.combat.listeners.CombatListenerManagerAPI;

import java.util.List;
import java.util.Map;

/**
 * Declares only part of the game's CombatEngineAPI methods.
 */
public interface CombatEngineAPI {

    boolean hasPluginOfClass(Class<?> c);

    void addPlugin(BaseEveryFrameCombatPlugin plugin);

    CombatListenerManagerAPI getListenerManager();

    ShipAPI getPlayerShip();

    void maintainStatusForPlayerShip(Object key, String spriteName, String title, String data, boolean isDebuff);

    MutableStat getTimeMult();

    Map<String, Object> getCustomData();

    float getMapWidth();

    float getMapHeight();

    List<ShipAPI> getShips();

    List<DamagingProjectileAPI> getProjectiles();

    List<BeamAPI> getBeams();

    CollisionGridAPI getShipGrid();

    CollisionGridAPI getMissileGrid();

    FogOfWarAPI getFogOfWar(int owner);

    boolean isPaused();

    float getTotalElapsedTime(boolean includePaused);

    boolean isInPlay(CombatEntityAPI entity);
}
