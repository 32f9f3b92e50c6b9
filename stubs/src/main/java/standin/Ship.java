// 游戏的替身（stand-in for the game's ship, not the game's code）: a ship built from a variant (see Host.build),
// with the plain combat state the engine stand-in moves: location, velocity, facing, hull, target, wings.
// No ship systems, shields or flux: those read as absent, empty or zero. move() turns the frame's commands
// into motion within the hull's max speed, acceleration and turn rate; no collisions. A fighter needs a
// refit after 60 s deployed; its landing animation takes 1 s. The default AI is the plain GameAI. A carrier
// recalls its fighters from its member's pullBackFightersAt (engine time) on, never without it.
package standin;

import com.fs.starfarer.api.Global;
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
    float facing, angularVelocity, hitpoints, fullTimeDeployed, landingTime;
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
    @Override
    public boolean isPullBackFighters() {
        return member instanceof Member m && Global.getCombatEngine() != null
                && Global.getCombatEngine().getTotalElapsedTime(false) >= m.pullBackFightersAt;
    }

    @Override public boolean isLanding() { return landing; }
    @Override public boolean isFinishedLanding() { return finishedLanding; }
    /**
     * The target is ignored here and only the landing flag is set, while the game lands the
     * fighter on the given carrier.
     */
    @Override public void beginLandingAnimation(ShipAPI target) { landing = true; }
    @Override public float getFighterTimeBeforeRefit() { return Math.max(0f, 60f - fullTimeDeployed); }
    @Override public float getFullTimeDeployed() { return fullTimeDeployed; }
    @Override public boolean isRetreating() { return retreating; }
    @Override public void setRetreating(boolean retreating, boolean direct) { this.retreating = retreating; }
    @Override public ShipwideAIFlags getAIFlags() { return aiFlags; }
    @Override public ShipAIPlugin getShipAI() { return ai; }
    @Override public void resetDefaultAI() { ai = new GameAI(this); }
    @Override public ShipAPI getShipTarget() { return target; }
    @Override public void setShipTarget(ShipAPI target) { this.target = target; }
    @Override public ShipSystemAPI getSystem() { return null; }
    @Override public ShipSystemAPI getPhaseCloak() { return null; }
    @Override public void useSystem() { }
    @Override public List<WeaponAPI> getAllWeapons() { return new ArrayList<>(weapons); }
    /**
     * Always empty here, although getAllWeapons lists the ship's weapons; the game returns the
     * ship's weapon groups.
     */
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
    /**
     * Max speed and acceleration are the hull's base values here, so stat changes made by hull
     * mods never reach them or move(); in the game these read the ship's modified stats. Max turn
     * rate, a few lines below, does go through the stats.
     */
    @Override public float getMaxSpeed() { return hull().maxSpeed; }
    @Override public float getAcceleration() { return hull().acceleration; }
    /**
     * Deceleration reuses the hull's acceleration here, while the game keeps a separate
     * deceleration value for each hull.
     */
    @Override public float getDeceleration() { return hull().acceleration; }
    @Override public float getMaxTurnRate() { return stats.getMaxTurnRate().getModifiedValue(); }
    /**
     * Turn acceleration is taken as twice the hull's turn rate here, while in the game it is a
     * hull value of its own.
     */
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
    /**
     * A live ship has no collision class here (null), while in the game a live ship has one, such
     * as SHIP or FIGHTER.
     */
    @Override public CollisionClass getCollisionClass() { return alive ? null : CollisionClass.NONE; }
    @Override public int getOwner() { return owner; }
    @Override public boolean isExpired() { return !alive; }
    @Override public BoundsAPI getExactBounds() { return null; }

    /** 一帧的运动：按本帧的指令改角速度与速度（不超过船体上限），再积分朝向与位置；指令随后清空。 */
    void move(float dt) {
        float turnAccel = getTurnAcceleration() * dt;
        if (commands.contains(ShipCommand.TURN_LEFT)) angularVelocity += turnAccel;
        else if (commands.contains(ShipCommand.TURN_RIGHT)) angularVelocity -= turnAccel;
        else angularVelocity = Math.signum(angularVelocity) * Math.max(0f, Math.abs(angularVelocity) - turnAccel);
        float maxTurn = getMaxTurnRate();
        angularVelocity = Math.max(-maxTurn, Math.min(maxTurn, angularVelocity));
        facing = ((facing + angularVelocity * dt) % 360f + 360f) % 360f;
        Vector2f thrust = new Vector2f();
        if (commands.contains(ShipCommand.ACCELERATE)) add(thrust, facing, 1f);
        if (commands.contains(ShipCommand.ACCELERATE_BACKWARDS)) add(thrust, facing, -1f);
        if (commands.contains(ShipCommand.STRAFE_LEFT)) add(thrust, facing + 90f, 1f);
        if (commands.contains(ShipCommand.STRAFE_RIGHT)) add(thrust, facing - 90f, 1f);
        float speed = velocity.length();
        if (thrust.lengthSquared() > 0f) {
            thrust.normalise();
            thrust.scale(getAcceleration() * dt);
            Vector2f.add(velocity, thrust, velocity);
        } else if (commands.contains(ShipCommand.DECELERATE) && speed > 0f) {
            velocity.scale(Math.max(0f, speed - getDeceleration() * dt) / speed);
        }
        speed = velocity.length();
        if (speed > getMaxSpeed()) velocity.scale(getMaxSpeed() / speed);
        location.x += velocity.x * dt;
        location.y += velocity.y * dt;
        commands.clear();
        blocked.clear();
        fullTimeDeployed += dt;
        if (landing && (landingTime += dt) >= 1f) finishedLanding = true;
    }

    private static void add(Vector2f v, float angle, float sign) {
        double rad = Math.toRadians(angle);
        v.x += sign * (float) Math.cos(rad);
        v.y += sign * (float) Math.sin(rad);
    }
}
