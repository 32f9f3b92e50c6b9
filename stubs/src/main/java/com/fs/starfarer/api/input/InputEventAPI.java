// 游戏 API 的替身（stand-in for the game's API, not the game's code）: an input event.
package com.fs.starfarer.api.input;

public interface InputEventAPI {
}
