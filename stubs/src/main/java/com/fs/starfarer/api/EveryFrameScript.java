// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a script advanced every campaign frame.
package com.fs.starfarer.api;

public interface EveryFrameScript {

    boolean isDone();

    boolean runWhilePaused();

    void advance(float amount);
}
