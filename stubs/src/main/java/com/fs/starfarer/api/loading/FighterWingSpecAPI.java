// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a fighter wing spec.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;

import java.util.Set;

public interface FighterWingSpecAPI {

    String getId();

    void setId(String id);

    String getWingName();

    ShipVariantAPI getVariant();

    String getVariantId();

    void setVariantId(String variantId);

    int getNumFighters();

    void setNumFighters(int numFighters);

    WingRole getRole();

    void setRole(WingRole role);

    String getFormation();

    void setFormation(String formation);

    float getRefitTime();

    void setRefitTime(float refitTime);

    int getFleetPoints();

    void setFleetPoints(int fleetPoints);

    float getBaseValue();

    void setBaseValue(float baseValue);

    float getRange();

    void setRange(float range);

    float getAttackRunRange();

    void setAttackRunRange(float attackRunRange);

    float getAttackPositionOffset();

    void setAttackPositionOffset(float attackPositionOffset);

    float getRarity();

    void setRarity(float rarity);

    int getTier();

    void setTier(int tier);

    String getRoleDesc();

    void setRoleDesc(String roleDesc);

    float getOpCost(MutableShipStatsAPI stats);

    void setOpCost(float opCost);

    Set<String> getTags();

    boolean hasTag(String tag);

    void addTag(String tag);

    boolean isBomber();

    boolean isRegularFighter();

    boolean isInterceptor();

    boolean isSupport();
}
