// 游戏 API 的替身（stand-in for the game's API, not the game's code）: base class for logistics hullmods.
package com.fs.starfarer.api.impl.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;

public class BaseLogisticsHullMod extends BaseHullMod {
}
