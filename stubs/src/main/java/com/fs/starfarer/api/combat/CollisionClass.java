// 游戏 API 的替身（stand-in for the game's API, not the game's code）: collision classes.
package com.fs.starfarer.api.combat;

public enum CollisionClass {
    NONE
}
