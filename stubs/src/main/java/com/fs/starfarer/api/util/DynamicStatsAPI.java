// 游戏 API 的替身（stand-in for the game's API, not the game's code）: named extra ship stats.
package com.fs.starfarer.api.util;

import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;

public interface DynamicStatsAPI {

    StatBonus getMod(String id);

    MutableStat getStat(String id);
}
