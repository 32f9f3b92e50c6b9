// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a fighter wing in combat.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.WingRole;

import java.util.List;

/**
 * Declares only part of the game's FighterWingAPI methods.
 */
public interface FighterWingAPI {

    FighterWingSpecAPI getSpec();

    String getWingId();

    WingRole getRole();

    float getRange();

    List<ShipAPI> getWingMembers();

    ShipAPI getLeader();

    ShipAPI getSourceShip();

    FighterLaunchBayAPI getSource();

    List<ReturningFighter> getReturning();

    void orderReturn(ShipAPI fighter);

    void stopReturning(ShipAPI fighter);

    void removeMember(ShipAPI fighter);

    class ReturningFighter {

        public ShipAPI fighter;
        public FighterLaunchBayAPI bay;

        public ReturningFighter(ShipAPI fighter, FighterLaunchBayAPI bay) {
            this.fighter = fighter;
            this.bay = bay;
        }
    }
}
