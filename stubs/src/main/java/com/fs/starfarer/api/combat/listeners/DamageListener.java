// 游戏 API 的替身（stand-in for the game's API, not the game's code）: told about damage after it is applied.
package com.fs.starfarer.api.combat.listeners;

import com.fs.starfarer.api.combat.CombatEntityAPI;

public interface DamageListener {

    void reportDamageApplied(Object source, CombatEntityAPI target, ApplyDamageResultAPI result);
}
