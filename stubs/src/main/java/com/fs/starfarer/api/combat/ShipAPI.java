// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a ship (or fighter) in combat.
package com.fs.starfarer.api.combat;

import java.util.List;
import java.util.Map;

/**
 * Declares only part of the game's ShipAPI methods.
 */
public interface ShipAPI extends CombatEntityAPI {

    String getName();

    ShipHullSpecAPI getHullSpec();

    ShipVariantAPI getVariant();

    MutableShipStatsAPI getMutableStats();

    HullSize getHullSize();

    int getOriginalOwner();

    boolean isFighter();

    boolean isDrone();

    boolean isFrigate();

    boolean isAlive();

    boolean isHulk();

    boolean isTargetable();

    boolean hasListenerOfClass(Class<?> c);

    void addListener(Object listener);

    boolean hasListener(Object listener);

    Map<String, Object> getCustomData();

    void setCustomData(String key, Object data);

    void removeCustomData(String key);

    int getNumFighterBays();

    List<FighterLaunchBayAPI> getLaunchBaysCopy();

    List<FighterWingAPI> getAllWings();

    FighterWingAPI getWing();

    boolean isPullBackFighters();

    boolean isLanding();

    boolean isFinishedLanding();

    void beginLandingAnimation(ShipAPI target);

    float getFighterTimeBeforeRefit();

    float getFullTimeDeployed();

    boolean isRetreating();

    void setRetreating(boolean retreating, boolean direct);

    ShipwideAIFlags getAIFlags();

    ShipAIPlugin getShipAI();

    void resetDefaultAI();

    ShipAPI getShipTarget();

    void setShipTarget(ShipAPI target);

    ShipSystemAPI getSystem();

    ShipSystemAPI getPhaseCloak();

    void useSystem();

    List<WeaponAPI> getAllWeapons();

    List<WeaponGroupAPI> getWeaponGroupsCopy();

    ShieldAPI getShield();

    float getShieldRadiusEvenIfNoShield();

    void setShieldTargetOverride(float x, float y);

    FluxTrackerAPI getFluxTracker();

    float getFluxLevel();

    float getMaxFlux();

    float getHullLevel();

    float getFacing();

    void setFacing(float facing);

    float getAngularVelocity();

    void setAngularVelocity(float angVel);

    float getMaxSpeed();

    float getAcceleration();

    float getDeceleration();

    float getMaxTurnRate();

    float getTurnAcceleration();

    ShipEngineControllerAPI getEngineController();

    void giveCommand(ShipCommand command, Object param, int groupNumber);

    void blockCommandForOneFrame(ShipCommand command);

    enum HullSize {
        DEFAULT,
        FIGHTER,
        FRIGATE,
        DESTROYER,
        CRUISER,
        CAPITAL_SHIP
    }
}
