// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a ship's AI.
package com.fs.starfarer.api.combat;

public interface ShipAIPlugin {

    void advance(float amount);

    void setDoNotFireDelay(float amount);

    void forceCircumstanceEvaluation();

    boolean needsRefit();

    ShipwideAIFlags getAIFlags();

    void cancelCurrentManeuver();

    ShipAIConfig getConfig();
}
