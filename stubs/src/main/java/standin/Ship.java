// 游戏的替身（stand-in for the game's ship, not the game's code）: a ship built from a variant (see Host.build),
// with the plain combat state the engine stand-in moves: location, velocity, facing, hull, target, wings.
// No ship systems, shields or flux: those read as absent, empty or zero.
package standin;

import com.fs.starfarer.api.combat.BoundsAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.FighterLaunchBayAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.FluxTrackerAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShieldAPI;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.WeaponGroupAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class Ship implements ShipAPI {

    final String name;
    final Variant variant;
    final Stats stats;
    final FleetMemberAPI member;
    final List<WeaponAPI> weapons = new ArrayList<>();
    final List<Object> listeners = new ArrayList<>();
    final Map<String, Object> customData = new LinkedHashMap<>();
    final Vector2f location = new Vector2f();
    final Vector2f velocity = new Vector2f();
    float facing, angularVelocity, hitpoints, fullTimeDeployed;
    int owner;
    boolean alive = true, retreating, landing, finishedLanding;
    ShipAPI target;
    ShipAIPlugin ai;
    ShipwideAIFlags aiFlags = new ShipwideAIFlags();
    FighterWingAPI wing;
    final List<FighterLaunchBayAPI> bays = new ArrayList<>();
    final List<FighterWingAPI> wings = new ArrayList<>();
    final Set<ShipCommand> commands = EnumSet.noneOf(ShipCommand.class);
    final Set<ShipCommand> blocked = EnumSet.noneOf(ShipCommand.class);

    Ship(String name, Variant variant, Stats stats, FleetMemberAPI member) {
        this.name = name;
        this.variant = variant;
        this.stats = stats;
        this.member = member;
        this.hitpoints = hull().hitpoints;
    }

    HullSpec hull() { return (HullSpec) variant.getHullSpec(); }

    public List<Object> listeners() { return listeners; }

    @Override public String getName() { return name; }
    @Override public ShipHullSpecAPI getHullSpec() { return variant.getHullSpec(); }
    @Override public ShipVariantAPI getVariant() { return variant; }
    @Override public MutableShipStatsAPI getMutableStats() { return stats; }
    @Override public HullSize getHullSize() { return hull().size; }
    @Override public int getOriginalOwner() { return owner; }
    @Override public boolean isFighter() { return getHullSize() == HullSize.FIGHTER; }
    @Override public boolean isDrone() { return hull().tags.contains("drone"); }
    @Override public boolean isFrigate() { return getHullSize() == HullSize.FRIGATE; }
    @Override public boolean isAlive() { return alive; }
    @Override public boolean isHulk() { return !alive; }
    @Override public boolean isTargetable() { return alive; }

    @Override
    public boolean hasListenerOfClass(Class<?> c) {
        for (Object l : listeners) if (c.isInstance(l)) return true;
        return false;
    }

    @Override public void addListener(Object listener) { listeners.add(listener); }
    @Override public boolean hasListener(Object listener) { return listeners.contains(listener); }
    @Override public Map<String, Object> getCustomData() { return customData; }
    @Override public void setCustomData(String key, Object data) { customData.put(key, data); }
    @Override public void removeCustomData(String key) { customData.remove(key); }
    @Override public int getNumFighterBays() { return stats.getNumFighterBays().getModifiedInt(); }
    @Override public List<FighterLaunchBayAPI> getLaunchBaysCopy() { return new ArrayList<>(bays); }
    @Override public List<FighterWingAPI> getAllWings() { return new ArrayList<>(wings); }
    @Override public FighterWingAPI getWing() { return wing; }
    @Override public boolean isPullBackFighters() { return false; }
    @Override public boolean isLanding() { return landing; }
    @Override public boolean isFinishedLanding() { return finishedLanding; }
    @Override public void beginLandingAnimation(ShipAPI target) { landing = true; }
    @Override public float getFighterTimeBeforeRefit() { return 0f; }
    @Override public float getFullTimeDeployed() { return fullTimeDeployed; }
    @Override public boolean isRetreating() { return retreating; }
    @Override public void setRetreating(boolean retreating, boolean direct) { this.retreating = retreating; }
    @Override public ShipwideAIFlags getAIFlags() { return aiFlags; }
    @Override public ShipAIPlugin getShipAI() { return ai; }
    @Override public void resetDefaultAI() { ai = null; }
    @Override public ShipAPI getShipTarget() { return target; }
    @Override public void setShipTarget(ShipAPI target) { this.target = target; }
    @Override public ShipSystemAPI getSystem() { return null; }
    @Override public ShipSystemAPI getPhaseCloak() { return null; }
    @Override public void useSystem() { }
    @Override public List<WeaponAPI> getAllWeapons() { return new ArrayList<>(weapons); }
    @Override public List<WeaponGroupAPI> getWeaponGroupsCopy() { return new ArrayList<>(); }
    @Override public ShieldAPI getShield() { return null; }
    @Override public float getShieldRadiusEvenIfNoShield() { return hull().radius; }
    @Override public void setShieldTargetOverride(float x, float y) { }
    @Override public FluxTrackerAPI getFluxTracker() { return () -> false; }
    @Override public float getFluxLevel() { return 0f; }
    @Override public float getMaxFlux() { return 0f; }
    @Override public float getHullLevel() { return hull().hitpoints > 0f ? hitpoints / hull().hitpoints : 0f; }
    @Override public float getFacing() { return facing; }
    @Override public void setFacing(float facing) { this.facing = facing; }
    @Override public float getAngularVelocity() { return angularVelocity; }
    @Override public void setAngularVelocity(float angVel) { this.angularVelocity = angVel; }
    @Override public float getMaxSpeed() { return hull().maxSpeed; }
    @Override public float getAcceleration() { return hull().acceleration; }
    @Override public float getDeceleration() { return hull().acceleration; }
    @Override public float getMaxTurnRate() { return stats.getMaxTurnRate().getModifiedValue(); }
    @Override public float getTurnAcceleration() { return hull().turnRate * 2f; }
    @Override public ShipEngineControllerAPI getEngineController() { return () -> false; }

    @Override
    public void giveCommand(ShipCommand command, Object param, int groupNumber) {
        if (!blocked.contains(command)) commands.add(command);
    }

    @Override public void blockCommandForOneFrame(ShipCommand command) { blocked.add(command); commands.remove(command); }
    @Override public Vector2f getLocation() { return location; }
    @Override public Vector2f getVelocity() { return velocity; }
    @Override public float getCollisionRadius() { return hull().radius; }
    @Override public float getHitpoints() { return hitpoints; }
    @Override public CollisionClass getCollisionClass() { return alive ? null : CollisionClass.NONE; }
    @Override public int getOwner() { return owner; }
    @Override public boolean isExpired() { return !alive; }
    @Override public BoundsAPI getExactBounds() { return null; }
}
