// 游戏 API 的替身（stand-in for the game's API, not the game's code）: marker for interaction dialog plugins.
package com.fs.starfarer.api.campaign;

public interface InteractionDialogPlugin {
}
