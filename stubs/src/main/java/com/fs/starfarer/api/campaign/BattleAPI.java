// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a campaign battle.
package com.fs.starfarer.api.campaign;

import java.util.List;

public interface BattleAPI {

    List<CampaignFleetAPI> getBothSides();

    List<CampaignFleetAPI> getSnapshotBothSides();

    boolean isDone();
}
