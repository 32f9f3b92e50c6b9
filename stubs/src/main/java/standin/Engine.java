// 游戏的替身（stand-in for the game's combat engine, not the game's code）: the ships on the field, plugins
// (init when added), the listener manager, custom data, grids that list what lies in a box around a point,
// the player's ship and its status lines, engine time and time mult (a stat, read and reported only).
// advance(amount) runs one frame in the game's order (../shared/host-standin.md, step 5). The map is
// 20000 x 20000; everything is visible; no projectiles or beams outlive the frame (a shot hits at once).
package standin;

import com.fs.starfarer.api.PluginPick;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CollisionGridAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.FogOfWarAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.combat.listeners.CombatListenerManagerAPI;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;
import com.fs.starfarer.api.combat.listeners.DamageListener;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class Engine implements CombatEngineAPI, CombatListenerManagerAPI {

    final List<Ship> ships = new ArrayList<>();
    private final List<BaseEveryFrameCombatPlugin> plugins = new ArrayList<>();
    private final List<Object> listeners = new ArrayList<>();
    private final Map<String, Object> customData = new HashMap<>();
    private final MutableStat timeMult = new MutableStat(1f);
    /** 本帧维持的玩家舰状态行：键 → 「标题: 内容」。 */
    final Map<Object, String> status = new LinkedHashMap<>();
    Ship player;
    private float time;
    /** 自上次打印以来：命中数、造成的伤害、被清零的命中数。 */
    int hits, nullified;
    float damage;

    /** 问模组要 AI（战机的 member 为 null）；玩家舰由玩家驾驶，没选中的船用替身的 GameAI。 */
    void pickAI(FleetMemberAPI member, Ship ship) {
        PluginPick<ShipAIPlugin> pick = Host.modPlugin.pickShipAI(member, ship);
        if (ship == player) return;
        ship.ai = pick != null && pick.plugin != null ? pick.plugin : new GameAI(ship);
    }

    /** 一帧：插件、各船 AI、船插 advanceInCombat、船的 AdvanceableListener、武器（再是机库）、运动。 */
    public void advance(float amount) {
        time += amount;
        status.clear();
        // Plugins get an empty list of input events every frame in this stub, unlike the game,
        // which passes that frame's input events.
        for (BaseEveryFrameCombatPlugin p : new ArrayList<>(plugins)) p.advance(amount, List.of());
        for (Ship s : new ArrayList<>(ships)) {
            if (!s.alive) continue;
            if (s.ai != null) s.ai.advance(amount);
            else if (s == player) GameAI.keepTarget(this, s);
        }
        for (Ship s : new ArrayList<>(ships)) {
            for (String id : s.variant.allModIds()) {
                HullModSpec mod = Host.HULLMODS.get(id);
                if (mod != null) mod.script.advanceInCombat(s, amount);
            }
        }
        for (Ship s : new ArrayList<>(ships)) {
            for (Object l : new ArrayList<>(s.listeners)) if (l instanceof AdvanceableListener a) a.advance(amount);
        }
        for (Ship s : new ArrayList<>(ships)) {
            if (!s.alive || s.landing) continue;
            for (Object w : s.weapons) ((Weapon) w).advance(amount, this);
        }
        for (Ship s : new ArrayList<>(ships)) {
            for (Object b : s.bays) ((Wing.Bay) b).advance(amount, this);
        }
        for (Ship s : new ArrayList<>(ships)) s.move(amount);
    }

    /** 武器的目标：本舰目标在射程内就打它，否则射程内最近的敌舰（含战机）。射程量到目标的碰撞半径。 */
    Ship targetInRange(Ship from, ShipAPI preferred, float range) {
        if (preferred instanceof Ship p && p.alive && p.owner != from.owner && ships.contains(p)
                && dist(from, p) - p.getCollisionRadius() <= range) return p;
        Ship best = null;
        for (Ship s : ships) {
            if (!s.alive || s.owner == from.owner || s.landing) continue;
            if (dist(from, s) - s.getCollisionRadius() > range) continue;
            if (best == null || dist(from, s) < dist(from, best)) best = s;
        }
        return best;
    }

    static float dist(Ship a, Ship b) {
        return Vector2f.sub(a.location, b.location, null).length();
    }

    /** 一炮命中：过一遍每个 DamageDealtModifier，剩下的打在船体上，再告诉每个 DamageListener。 */
    void hit(Weapon weapon, Ship target) {
        Shot shot = new Shot(weapon, target);
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof DamageDealtModifier m) {
                m.modifyDamageDealt(shot, target, shot.damage, shot.getLocation(), false);
            }
        }
        float left = shot.damage.getDamage() * shot.damage.getModifier().getModifiedValue()
                * target.stats.getHullDamageTakenMult().getModifiedValue();
        shot.result.hull = Math.min(target.hitpoints, Math.max(0f, left));
        target.hitpoints -= shot.result.hull;
        shot.done = true;
        if (left <= 0f) nullified++;
        else hits++;
        damage += shot.result.hull;
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof DamageListener d) d.reportDamageApplied(shot, target, shot.result);
        }
        if (target.hitpoints <= 0f && target.alive) destroy(target);
    }

    /** 船体归零：船死；战机离开联队与战场，机库随后补上。 */
    void destroy(Ship ship) {
        ship.alive = false;
        if (ship.wing != null) {
            ship.wing.removeMember(ship);
            ships.remove(ship);
        }
    }

    public List<Ship> ships() { return new ArrayList<>(ships); }

    @Override
    public boolean hasPluginOfClass(Class<?> c) {
        for (Object p : plugins) if (c.isInstance(p)) return true;
        return false;
    }

    @Override
    public void addPlugin(BaseEveryFrameCombatPlugin plugin) {
        plugins.add(plugin);
        plugin.init(this);
    }

    @Override public CombatListenerManagerAPI getListenerManager() { return this; }

    @Override
    public boolean hasListenerOfClass(Class<?> c) {
        for (Object l : listeners) if (c.isInstance(l)) return true;
        return false;
    }

    @Override public boolean hasListener(Object listener) { return listeners.contains(listener); }
    @Override public void addListener(Object listener) { listeners.add(listener); }
    @Override public ShipAPI getPlayerShip() { return player; }

    @Override
    public void maintainStatusForPlayerShip(Object key, String spriteName, String title, String data,
            boolean isDebuff) {
        // The sprite name and debuff flag are dropped in this stub; only the title and data are
        // kept, as one line per key, until the next frame clears them.
        status.put(key, title + ": " + data);
    }

    /** 本帧的玩家舰状态行。 */
    public List<String> statusLines() { return new ArrayList<>(status.values()); }

    @Override public MutableStat getTimeMult() { return timeMult; }
    @Override public Map<String, Object> getCustomData() { return customData; }
    /**
     * The map size is fixed at 20000 by 20000 in this stub, unlike the game, where it comes from
     * the battle being fought.
     */
    @Override public float getMapWidth() { return 20000f; }
    @Override public float getMapHeight() { return 20000f; }
    @Override public List<ShipAPI> getShips() { return new ArrayList<>(ships); }
    /**
     * No projectiles or beams are ever listed in this stub, since a shot lands in the frame it is
     * fired; in the game these lists hold what is in flight.
     */
    @Override public List<DamagingProjectileAPI> getProjectiles() { return new ArrayList<>(); }
    @Override public List<BeamAPI> getBeams() { return new ArrayList<>(); }
    @Override public CollisionGridAPI getShipGrid() { return (loc, w, h) -> near(ships, loc, w, h); }
    /**
     * The missile grid always finds nothing in this stub, unlike the game, where it returns
     * missiles near the point.
     */
    @Override public CollisionGridAPI getMissileGrid() { return (loc, w, h) -> near(List.of(), loc, w, h); }

    private static Iterator<Object> near(List<? extends CombatEntityAPI> all, Vector2f loc, float w, float h) {
        List<Object> out = new ArrayList<>();
        for (CombatEntityAPI e : all) {
            float r = e.getCollisionRadius();
            Vector2f at = e.getLocation();
            if (Math.abs(at.x - loc.x) <= w / 2f + r && Math.abs(at.y - loc.y) <= h / 2f + r) out.add(e);
        }
        return out.iterator();
    }

    /**
     * Fog of war ignores the owner and shows every entity in this stub, unlike the game, which
     * tracks what each side can see.
     */
    @Override public FogOfWarAPI getFogOfWar(int owner) { return entity -> true; }
    /**
     * This stub is never paused, and the elapsed time below ignores includePaused.
     */
    @Override public boolean isPaused() { return false; }
    @Override public float getTotalElapsedTime(boolean includePaused) { return time; }
    /**
     * Only ships on the field count as in play in this stub; in the game, other combat entities
     * such as projectiles can count too.
     */
    @Override public boolean isInPlay(CombatEntityAPI entity) { return ships.contains(entity); }
}
