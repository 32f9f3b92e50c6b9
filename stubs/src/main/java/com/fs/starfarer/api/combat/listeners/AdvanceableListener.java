// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a ship listener advanced every combat frame.
package com.fs.starfarer.api.combat.listeners;

public interface AdvanceableListener {

    void advance(float amount);
}
