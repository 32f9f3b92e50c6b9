// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a beam in combat.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public interface BeamAPI {

    ShipAPI getSource();

    CombatEntityAPI getDamageTarget();

    Vector2f getFrom();

    Vector2f getTo();

    float getWidth();
}
