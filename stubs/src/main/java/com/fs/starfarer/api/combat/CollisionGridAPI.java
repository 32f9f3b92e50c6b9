// 游戏 API 的替身（stand-in for the game's API, not the game's code）: spatial grid of combat objects.
package com.fs.starfarer.api.combat;

import java.util.Iterator;

import org.lwjgl.util.vector.Vector2f;

public interface CollisionGridAPI {

    Iterator<Object> getCheckIterator(Vector2f loc, float width, float height);
}
