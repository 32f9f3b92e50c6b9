// 游戏 API 的替身（stand-in for the game's API, not the game's code）: an entity's exact collision bounds (segments in local coordinates).
package com.fs.starfarer.api.combat;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public interface BoundsAPI {

    List<SegmentAPI> getOrigSegments();

    interface SegmentAPI {

        Vector2f getP1();

        Vector2f getP2();
    }
}
