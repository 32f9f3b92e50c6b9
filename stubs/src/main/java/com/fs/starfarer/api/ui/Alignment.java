// 游戏 API 的替身（stand-in for the game's API, not the game's code）: text alignment.
package com.fs.starfarer.api.ui;

public enum Alignment {
    MID
}
