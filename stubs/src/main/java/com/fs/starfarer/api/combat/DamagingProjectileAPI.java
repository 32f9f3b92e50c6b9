// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a projectile that deals damage.
package com.fs.starfarer.api.combat;

public interface DamagingProjectileAPI extends CombatEntityAPI {

    WeaponAPI getWeapon();

    ShipAPI getSource();

    boolean didDamage();
}
