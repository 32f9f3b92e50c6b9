// 游戏的替身（stand-in for the game's fighter wing and launch bay, not the game's code）: one wing per bay
// that holds a wing id. At the start the bay launches the wing's fighters next to its carrier; a fighter
// lost or landed is replaced after the wing's refit time, or at the next frame after makeCurrentIntervalFast.
// land() takes a fighter off the field into its bay; the bay launches it again, repaired and rearmed.
// A new fighter is a ship built from the wing's variant (member null). Every launch, a relaunch too, asks
// pickShipAI for a new AI, as the game drops a landed fighter's AI.
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.FighterLaunchBayAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WingRole;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class Wing implements FighterWingAPI {

    final WingSpec spec;
    final Ship carrier;
    final Bay bay;
    final List<ShipAPI> members = new ArrayList<>();
    private final List<ReturningFighter> returning = new ArrayList<>();
    private int built;

    private Wing(WingSpec spec, Ship carrier) {
        this.spec = spec;
        this.carrier = carrier;
        this.bay = new Bay(this);
    }

    /** 航母的机库：每个装了联队的机库（不超过机库数）一支联队，开场放满。 */
    static void launchAll(Ship carrier, Engine engine) {
        List<String> ids = carrier.getVariant().getWings();
        for (int i = 0; i < Math.min(carrier.getNumFighterBays(), ids.size()); i++) {
            WingSpec spec = (WingSpec) Host.settings.getFighterWingSpec(ids.get(i));
            if (spec == null || spec.getVariant() == null) continue;
            Wing wing = new Wing(spec, carrier);
            carrier.wings.add(wing);
            carrier.bays.add(wing.bay);
            for (int n = 0; n < spec.getNumFighters(); n++) wing.bay.launch(engine);
        }
    }

    @Override public FighterWingSpecAPI getSpec() { return spec; }
    @Override public String getWingId() { return spec.getId(); }
    @Override public WingRole getRole() { return spec.getRole(); }
    @Override public float getRange() { return spec.getRange(); }
    @Override public List<ShipAPI> getWingMembers() { return members; }
    @Override public ShipAPI getLeader() { return members.isEmpty() ? null : members.get(0); }
    @Override public ShipAPI getSourceShip() { return carrier; }
    @Override public FighterLaunchBayAPI getSource() { return bay; }
    @Override public List<ReturningFighter> getReturning() { return returning; }

    @Override
    public void orderReturn(ShipAPI fighter) {
        for (ReturningFighter r : returning) if (r.fighter == fighter) return;
        returning.add(new ReturningFighter(fighter, bay));
    }

    @Override public void stopReturning(ShipAPI fighter) { returning.removeIf(r -> r.fighter == fighter); }

    @Override
    public void removeMember(ShipAPI fighter) {
        members.remove(fighter);
        stopReturning(fighter);
    }

    public static class Bay implements FighterLaunchBayAPI {

        final Wing wing;
        private final Deque<Ship> docked = new ArrayDeque<>();
        private float interval;
        private boolean fast;

        Bay(Wing wing) {
            this.wing = wing;
        }

        /** 一帧：联队缺员时补充计时，到整备时间（或已被加速）就放一架。 */
        void advance(float amount, Engine engine) {
            if (!wing.carrier.alive || wing.members.size() >= wing.spec.getNumFighters()) {
                interval = 0f;
                fast = false;
                return;
            }
            interval += amount;
            if (fast || interval >= wing.spec.getRefitTime()) {
                launch(engine);
                interval = 0f;
                fast = false;
            }
        }

        /** 放一架：先放机库里降落的那架（修好、补满），没有就按联队变体新造一架；每次放出都问模组要新的 AI。 */
        void launch(Engine engine) {
            Ship f = docked.poll();
            if (f == null) {
                Variant v = ((Variant) wing.spec.getVariant()).clone();
                f = Host.build(v, null, wing.spec.getWingName() + "-" + (++wing.built));
                f.wing = wing;
            }
            Ship c = wing.carrier;
            f.owner = c.owner;
            f.alive = true;
            f.landing = f.finishedLanding = false;
            f.landingTime = f.fullTimeDeployed = 0f;
            f.hitpoints = f.hull().hitpoints;
            for (WeaponAPI w : f.weapons) w.setAmmo(w.getMaxAmmo());
            f.facing = c.facing;
            f.location.set(c.location.x + 20f * (wing.members.size() - 1), c.location.y);
            f.velocity.set(c.velocity);
            wing.members.add(f);
            engine.ships.add(f);
            engine.pickAI(null, f);
        }

        @Override public FighterWingAPI getWing() { return wing; }
        @Override public ShipAPI getShip() { return wing.carrier; }
        @Override public WeaponSlotAPI getWeaponSlot() { return null; }
        @Override public Vector2f getLandingLocation(ShipAPI fighter) { return new Vector2f(wing.carrier.location); }
        @Override public void makeCurrentIntervalFast() { fast = true; }

        @Override
        public void land(ShipAPI fighter) {
            Ship f = (Ship) fighter;
            wing.removeMember(f);
            ((Engine) Global.getCombatEngine()).ships.remove(f);
            if (!docked.contains(f)) docked.add(f);
        }
    }
}
