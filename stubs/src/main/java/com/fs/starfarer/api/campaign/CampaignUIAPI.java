// 游戏 API 的替身（stand-in for the game's API, not the game's code）: the campaign UI.
package com.fs.starfarer.api.campaign;

public interface CampaignUIAPI {

    boolean isShowingDialog();

    InteractionDialogAPI getCurrentInteractionDialog();
}
