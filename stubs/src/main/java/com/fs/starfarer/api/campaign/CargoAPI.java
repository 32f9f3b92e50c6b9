// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a cargo hold.
package com.fs.starfarer.api.campaign;

public interface CargoAPI {

    FleetDataAPI getMothballedShips();
}
