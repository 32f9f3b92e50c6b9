// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a missile.
package com.fs.starfarer.api.combat;

public interface MissileAPI extends DamagingProjectileAPI {

    boolean isFading();
}
