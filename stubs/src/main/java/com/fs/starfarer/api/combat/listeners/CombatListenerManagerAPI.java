// 游戏 API 的替身（stand-in for the game's API, not the game's code）: the combat engine's listener registry.
package com.fs.starfarer.api.combat.listeners;

public interface CombatListenerManagerAPI {

    boolean hasListenerOfClass(Class<?> c);

    boolean hasListener(Object listener);

    void addListener(Object listener);
}
