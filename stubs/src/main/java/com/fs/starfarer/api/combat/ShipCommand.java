// 游戏 API 的替身（stand-in for the game's API, not the game's code）: ship control commands.
package com.fs.starfarer.api.combat;

public enum ShipCommand {
    TURN_LEFT,
    TURN_RIGHT,
    ACCELERATE,
    ACCELERATE_BACKWARDS,
    STRAFE_LEFT,
    STRAFE_RIGHT,
    DECELERATE,
    TOGGLE_SHIELD_OR_PHASE_CLOAK
}
