// 游戏 API 的替身（stand-in for the game's API, not the game's code）: damage about to be dealt.
package com.fs.starfarer.api.combat;

public interface DamageAPI {

    MutableStat getModifier();

    float getDamage();
}
