// 游戏 API 的替身（stand-in for the game's API, not the game's code）: may change damage before it is dealt; returns
// a modification id, or null when nothing was changed.
package com.fs.starfarer.api.combat.listeners;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;

import org.lwjgl.util.vector.Vector2f;

public interface DamageDealtModifier {

    String modifyDamageDealt(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point,
            boolean shieldHit);
}
