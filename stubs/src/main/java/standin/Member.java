// 游戏的替身（stand-in for the game's fleet member, not the game's code）: a ship in a fleet. setVariant
// rebuilds its ship from the new variant, as the game does (Host.build).
package standin;

import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

public class Member implements FleetMemberAPI {

    final String id, name;
    final boolean flagship;
    final float x, y, facing, pullBackFightersAt;
    private Variant variant;
    private Ship ship;

    Member(String id, String name, boolean flagship, float x, float y, float facing, float pullBackFightersAt,
            Variant variant) {
        this.id = id;
        this.name = name;
        this.flagship = flagship;
        this.x = x;
        this.y = y;
        this.facing = facing;
        this.pullBackFightersAt = pullBackFightersAt;
        this.variant = variant;
    }

    /** 按当前变体造的船（第一次用时才造）。 */
    public Ship ship() {
        if (ship == null) ship = Host.build(variant, this, name);
        return ship;
    }

    public String name() { return name; }

    @Override public String getId() { return id; }
    @Override public ShipVariantAPI getVariant() { return variant; }

    @Override
    public void setVariant(ShipVariantAPI variant, boolean withRefit, boolean withStatsUpdate) {
        this.variant = (Variant) variant;
        ship = Host.build(this.variant, this, name);
    }

    @Override public ShipHullSpecAPI getHullSpec() { return variant.getHullSpec(); }
    @Override public boolean isFighterWing() { return variant.getHullSpec().getHullSize() == com.fs.starfarer.api.combat.ShipAPI.HullSize.FIGHTER; }
    @Override public boolean isStation() { return ((HullSpec) variant.getHullSpec()).tags.contains("station"); }
}
