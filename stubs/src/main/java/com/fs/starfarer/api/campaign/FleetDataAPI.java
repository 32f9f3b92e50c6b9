// 游戏 API 的替身（stand-in for the game's API, not the game's code）: the members of a fleet.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.List;

public interface FleetDataAPI {

    List<FleetMemberAPI> getMembersListCopy();
}
