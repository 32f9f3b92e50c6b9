// 游戏 API 的替身（stand-in for the game's API, not the game's code）: an open interaction dialog.
package com.fs.starfarer.api.campaign;

public interface InteractionDialogAPI {

    SectorEntityToken getInteractionTarget();
}
