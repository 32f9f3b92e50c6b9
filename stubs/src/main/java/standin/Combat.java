// 游戏的替身（stand-in for the game's combat, not the game's code）: the launcher's `combat FILE [SECONDS]`.
// The player fleet deploys as owner 0 with its flagship (else its first ship) as the player's ship, every
// other fleet as owner 1; every ship, then every launched fighter, asks the mod's pickShipAI. Frames of
// 1/30 s run in the game's order (Engine.advance); once a second of battle time it prints per ship and
// fighter position, facing, target, hull and alive, then the hits, the player-ship status lines and the
// engine time mult.
package standin;

import com.fs.starfarer.api.Global;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Combat {

    public static final float FRAME = 1f / 30f;

    private Combat() {
    }

    public static void run(Path file, float seconds, PrintStream out) throws Exception {
        Engine engine = start(Host.load(file));
        int frames = Math.round(seconds / FRAME);
        for (int i = 1; i <= frames; i++) {
            engine.advance(FRAME);
            if (i % 30 == 0 || i == frames) report(engine, i * FRAME, out);
        }
    }

    /** 开战：摆好两边的船、装好引擎，每艘船问一次 pickShipAI，航母放出联队（每架战机再问）。 */
    public static Engine start(JSONObject scenario) {
        Engine engine = new Engine();
        Global.setCombatEngine(engine);
        Map<Ship, Member> deployed = new LinkedHashMap<>();
        for (Object o : scenario.optJSONArray("fleets", new JSONArray())) {
            JSONObject fleet = (JSONObject) o;
            int owner = fleet.optBoolean("player") ? 0 : 1;
            List<Member> members = Host.membersOf(fleet);
            for (Member m : members) {
                Ship s = m.ship();
                s.owner = owner;
                s.location.set(m.x, m.y);
                s.facing = m.facing;
                engine.ships.add(s);
                deployed.put(s, m);
                boolean flagship = m.flagship || members.stream().noneMatch(x -> x.flagship);
                if (owner == 0 && engine.player == null && flagship) engine.player = s;
            }
        }
        deployed.forEach((s, m) -> engine.pickAI(m, s));
        for (Ship s : deployed.keySet()) Wing.launchAll(s, engine);
        return engine;
    }

    private static void report(Engine e, float t, PrintStream out) {
        out.println(String.format(Locale.ROOT, "== %.0f s", t));
        for (Ship s : e.ships) out.println("  " + line(e, s));
        out.println(String.format(Locale.ROOT, "  hits: dealt %d (damage %.0f), nullified %d",
                e.hits, e.damage, e.nullified));
        e.hits = e.nullified = 0;
        e.damage = 0f;
        for (String status : e.statusLines()) out.println("  status " + status);
        out.println("  engine time mult x" + num(e.getTimeMult().getModifiedValue()));
    }

    private static String line(Engine e, Ship s) {
        String target = !(s.target instanceof Ship t) ? "none"
                : String.format(Locale.ROOT, "%s (dist %.0f)", t.name, Engine.dist(s, t));
        float timeMult = s.stats.getTimeMult().getModifiedValue();
        return String.format(Locale.ROOT, "%s%s [%s, owner %d] pos (%d, %d) facing %d target %s hull %.0f/%.0f %s%s",
                s.name, s == e.player ? " (player)" : "", s.hull().id, s.owner, Math.round(s.location.x),
                Math.round(s.location.y), Math.round(s.facing), target, s.hitpoints, s.hull().hitpoints,
                s.alive ? "alive" : "dead", timeMult == 1f ? "" : " time x" + num(timeMult));
    }

    private static String num(float v) {
        return String.format(Locale.ROOT, "%.2f", v).replaceAll("\\.?0+$", "");
    }
}
