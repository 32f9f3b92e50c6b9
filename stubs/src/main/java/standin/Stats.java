// 游戏的替身（stand-in for the game's ship stats, not the game's code）: fresh for every build of a ship.
// Bases come from the hull: fighter bays, supplies to recover, turn rate; time mult and the other mults 1;
// bonuses start empty. Dynamic stats are made on first use under their id.
package standin;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.util.DynamicStatsAPI;

import java.util.HashMap;
import java.util.Map;

public class Stats implements MutableShipStatsAPI, DynamicStatsAPI {

    private final ShipVariantAPI variant;
    private final FleetMemberAPI member;
    private final StatBonus cargo = new StatBonus();
    private final StatBonus ballisticAmmo = new StatBonus();
    private final StatBonus energyAmmo = new StatBonus();
    private final StatBonus missileAmmo = new StatBonus();
    private final StatBonus missileMaxSpeed = new StatBonus();
    private final StatBonus missileAcceleration = new StatBonus();
    private final MutableStat crPerDeployment = new MutableStat(1f);
    private final MutableStat fighterBays;
    private final MutableStat suppliesToRecover;
    private final MutableStat timeMult = new MutableStat(1f);
    private final MutableStat hullDamageTakenMult = new MutableStat(1f);
    private final MutableStat maxTurnRate;
    private final Map<String, StatBonus> mods = new HashMap<>();
    private final Map<String, MutableStat> stats = new HashMap<>();

    Stats(ShipVariantAPI variant, FleetMemberAPI member) {
        this.variant = variant;
        this.member = member;
        // Only this package's HullSpec is accepted here: any other hull spec fails this cast,
        // while the game builds stats for any hull.
        HullSpec hull = (HullSpec) variant.getHullSpec();
        fighterBays = new MutableStat(hull.getFighterBays());
        suppliesToRecover = new MutableStat(hull.getSuppliesToRecover());
        maxTurnRate = new MutableStat(hull.turnRate);
    }

    @Override public ShipVariantAPI getVariant() { return variant; }
    @Override public FleetMemberAPI getFleetMember() { return member; }
    @Override public DynamicStatsAPI getDynamic() { return this; }
    @Override public StatBonus getMod(String id) { return mods.computeIfAbsent(id, k -> new StatBonus()); }
    @Override public MutableStat getStat(String id) { return stats.computeIfAbsent(id, k -> new MutableStat(1f)); }
    @Override public StatBonus getCargoMod() { return cargo; }
    @Override public StatBonus getBallisticAmmoBonus() { return ballisticAmmo; }
    @Override public StatBonus getEnergyAmmoBonus() { return energyAmmo; }
    @Override public StatBonus getMissileAmmoBonus() { return missileAmmo; }
    @Override public StatBonus getMissileMaxSpeedBonus() { return missileMaxSpeed; }
    @Override public StatBonus getMissileAccelerationBonus() { return missileAcceleration; }
    @Override public MutableStat getCRPerDeploymentPercent() { return crPerDeployment; }
    @Override public MutableStat getNumFighterBays() { return fighterBays; }
    @Override public MutableStat getSuppliesToRecover() { return suppliesToRecover; }
    @Override public MutableStat getTimeMult() { return timeMult; }
    @Override public MutableStat getHullDamageTakenMult() { return hullDamageTakenMult; }
    @Override public MutableStat getMaxTurnRate() { return maxTurnRate; }
}
