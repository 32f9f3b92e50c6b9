// 游戏 API 的替身（stand-in for the game's API, not the game's code）: fighter wing roles.
package com.fs.starfarer.api.loading;

public enum WingRole {
    FIGHTER,
    BOMBER,
    INTERCEPTOR
}
