// 游戏的替身（stand-in for the game's own ship AI, not the game's code）: a tiny AI for ships the mod does not
// take, so the battle moves. A ship keeps its target (else takes the nearest enemy ship, fighters last), faces
// it and closes to 80 % of its longest weapon range. A fighter goes for its carrier's target, else the
// nearest enemy within its wing's range of the carrier, else stays by the carrier. Commands only.
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;

import org.lwjgl.util.vector.Vector2f;

public class GameAI implements ShipAIPlugin {

    private final Ship ship;
    private final ShipwideAIFlags flags = new ShipwideAIFlags();

    GameAI(Ship ship) {
        this.ship = ship;
    }

    @Override
    public void advance(float amount) {
        Engine engine = (Engine) Global.getCombatEngine();
        Ship carrier = ship.wing == null ? null : ((Wing) ship.wing).carrier;
        Ship target;
        if (carrier == null) {
            target = keepTarget(engine, ship);
        } else {
            target = carrier.target instanceof Ship t && usable(engine, ship, t) ? t
                    : nearest(engine, carrier, ship.owner, ship.wing.getRange());
            ship.target = target;
        }
        if (target != null) steer(ship, target.location, 0.8f * range(ship));
        else if (carrier != null) steer(ship, carrier.location, 150f);
        else ship.giveCommand(ShipCommand.DECELERATE, null, 0);
    }

    /** 留着活着的目标，没有就挑最近的敌舰（非战机优先）。玩家舰也这样选目标（玩家不动）。 */
    static Ship keepTarget(Engine engine, Ship ship) {
        if (!(ship.target instanceof Ship t && usable(engine, ship, t))) {
            ship.target = nearest(engine, ship, ship.owner, Float.MAX_VALUE);
        }
        return (Ship) ship.target;
    }

    private static boolean usable(Engine engine, Ship self, Ship t) {
        return t.alive && t.owner != self.owner && engine.ships.contains(t);
    }

    private static Ship nearest(Engine engine, Ship from, int owner, float within) {
        Ship best = null;
        for (Ship s : engine.ships) {
            if (!s.alive || s.owner == owner || Engine.dist(from, s) > within) continue;
            if (best == null || (s.isFighter() == best.isFighter()
                    ? Engine.dist(from, s) < Engine.dist(from, best) : !s.isFighter())) best = s;
        }
        return best;
    }

    private static float range(Ship s) {
        float r = 0f;
        for (WeaponAPI w : s.weapons) r = Math.max(r, w.getRange());
        return Math.max(100f, r);
    }

    /** 转向目标点（角速度按角差给），朝向大致对了就加速，到了停止距离就减速。 */
    private static void steer(Ship s, Vector2f goal, float stopAt) {
        float dx = goal.x - s.location.x, dy = goal.y - s.location.y;
        float diff = ((float) Math.toDegrees(Math.atan2(dy, dx)) - s.facing) % 360f;
        if (diff > 180f) diff -= 360f;
        if (diff < -180f) diff += 360f;
        float wantTurn = Math.max(-s.getMaxTurnRate(), Math.min(s.getMaxTurnRate(), diff * 2f));
        if (wantTurn > s.angularVelocity + 0.5f) s.giveCommand(ShipCommand.TURN_LEFT, null, 0);
        else if (wantTurn < s.angularVelocity - 0.5f) s.giveCommand(ShipCommand.TURN_RIGHT, null, 0);
        boolean far = Math.hypot(dx, dy) > stopAt;
        s.giveCommand(far && Math.abs(diff) < 45f ? ShipCommand.ACCELERATE : ShipCommand.DECELERATE, null, 0);
    }

    @Override public void setDoNotFireDelay(float amount) { }
    @Override public void forceCircumstanceEvaluation() { }
    @Override public boolean needsRefit() { return false; }
    @Override public ShipwideAIFlags getAIFlags() { return flags; }
    @Override public void cancelCurrentManeuver() { }
    @Override public ShipAIConfig getConfig() { return new ShipAIConfig(); }
}
