// 游戏 API 的替身（stand-in for the game's API, not the game's code）: ship AI configuration (no settings needed here).
package com.fs.starfarer.api.combat;

public class ShipAIConfig {
}
