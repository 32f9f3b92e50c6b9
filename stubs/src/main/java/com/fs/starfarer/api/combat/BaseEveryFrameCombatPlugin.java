// 游戏 API 的替身（stand-in for the game's API, not the game's code）: combat plugin base with no-op callbacks.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.input.InputEventAPI;

import java.util.List;

public class BaseEveryFrameCombatPlugin {

    public void init(CombatEngineAPI engine) {
    }

    public void advance(float amount, List<InputEventAPI> events) {
    }
}
