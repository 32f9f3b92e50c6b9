// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a ship's mutable stats.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.util.DynamicStatsAPI;

/**
 * Declares only part of the game's MutableShipStatsAPI methods.
 */
public interface MutableShipStatsAPI {

    ShipVariantAPI getVariant();

    FleetMemberAPI getFleetMember();

    DynamicStatsAPI getDynamic();

    StatBonus getCargoMod();

    StatBonus getBallisticAmmoBonus();

    StatBonus getEnergyAmmoBonus();

    StatBonus getMissileAmmoBonus();

    StatBonus getMissileMaxSpeedBonus();

    StatBonus getMissileAccelerationBonus();

    MutableStat getCRPerDeploymentPercent();

    MutableStat getNumFighterBays();

    MutableStat getSuppliesToRecover();

    MutableStat getTimeMult();

    MutableStat getHullDamageTakenMult();

    MutableStat getMaxTurnRate();
}
