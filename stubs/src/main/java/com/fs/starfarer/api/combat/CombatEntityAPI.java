// 游戏 API 的替身（stand-in for the game's API, not the game's code）: anything that exists in combat.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public interface CombatEntityAPI {

    Vector2f getLocation();

    Vector2f getVelocity();

    float getCollisionRadius();

    float getHitpoints();

    CollisionClass getCollisionClass();

    int getOwner();

    boolean isExpired();

    BoundsAPI getExactBounds();
}
