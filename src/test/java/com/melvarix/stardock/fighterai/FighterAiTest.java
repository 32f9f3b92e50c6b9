/*
 * Tests the fighter AI's collision-danger query and the wing-system AI's facing during a dash, on
 * a battle loaded from a scenario JSON written into a JUnit temp directory. Each test builds a
 * fresh engine with battle() and finds ships by their scenario names with ship(). The engine makes
 * no missiles or ship systems, so fake() builds java.lang.reflect.Proxy objects for those that
 * answer from a map. Tests change that map, or objects held in it, between calls to drive the code
 * under test through different states.
 */
package com.melvarix.stardock.fighterai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.combat.CollisionGridAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipSystemSpecAPI;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.util.vector.Vector2f;
import standin.Combat;
import standin.Engine;
import standin.Host;

/** 战机 AI 的几处判断：替身战场上两艘护卫舰 a（原点）、b（正北 130）和敌舰 e（正北 1000）。 */
class FighterAiTest {

    @TempDir
    Path dir;

    private Engine battle() throws Exception {
        String boat = "variant:{hull:'boat'}";
        Path file = dir.resolve("scenario.json");
        // The flagship p sits 5000 west so that only a, b and e are near each other.
        Files.writeString(file, "{hulls:{boat:{size:'FRIGATE',hitpoints:1000,radius:20}},fleets:[{player:true,"
                + "members:[{id:'p',name:'p',flagship:true,x:-5000," + boat + "},{id:'a',name:'a'," + boat + "},"
                + "{id:'b',name:'b',y:130," + boat + "}]},{members:[{id:'e',name:'e',y:1000," + boat + "}]}]}");
        return Combat.start(Host.load(file));
    }

    private static ShipAPI ship(Engine engine, String name) {
        // Throws NoSuchElementException when no ship has that name.
        return engine.ships().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }

    /** 替身不造导弹和舰船系统：只答给定的方法，其余给 0 / false / null。 */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            // Answers are keyed by method name alone, so every overload of a name returns the same
            // value.
            if (answers.containsKey(m.getName())) return answers.get(m.getName());
            Class<?> r = m.getReturnType();
            // Any other return type gets null, so only methods that return boolean, float, int or
            // a reference type may be left out of the answers.
            return r == boolean.class ? false : r == float.class ? 0f : r == int.class ? 0 : null;
        });
    }

    @Test
    void collisionDangerPointsAtWhatClosesInNotAtWhatDrawsAway() throws Exception {
        Engine engine = battle();
        ShipAPI a = ship(engine, "a"), b = ship(engine, "b");
        // b, at y 130 and moving south at 50, closes on a, so the danger direction is the unit
        // vector from a toward b: (0, 1).
        b.getVelocity().set(0f, -50f);
        Vector2f dir = CombatQueries.collisionDangerDir(engine, a);
        assertTrue(dir != null && dir.y == 1f, "b flies at a: " + dir);
        b.getVelocity().set(0f, 50f);
        assertNull(CombatQueries.collisionDangerDir(engine, a), "b draws away");

        // 导弹：b 挪开，一枚导弹在 a 正东 100
        b.getLocation().set(0f, 5000f);
        Vector2f missileVel = new Vector2f(-300f, 0f);
        MissileAPI missile = fake(MissileAPI.class, Map.of("getLocation", new Vector2f(100f, 0f),
                "getVelocity", missileVel, "getCollisionRadius", 5f));
        // The grid ignores location and size and returns the missile for every query.
        CollisionGridAPI missiles = (loc, w, h) -> List.<Object>of(missile).iterator();
        // Only the two grids are answered; the ship grid comes from the real engine.
        CombatEngineAPI withMissile = fake(CombatEngineAPI.class,
                Map.of("getShipGrid", engine.getShipGrid(), "getMissileGrid", missiles));
        dir = CombatQueries.collisionDangerDir(withMissile, a);
        assertTrue(dir != null && dir.x == 1f, "the missile flies at a: " + dir);
        // The answer map holds this same Vector2f, so changing it in place changes what the
        // missile reports.
        missileVel.set(300f, 0f);
        assertNull(CombatQueries.collisionDangerDir(withMissile, a), "the missile flies away");
    }

    @Test
    void aSlashDashWithNoEnemyToFaceKeepsTheShipsOwnFacingNotTheLastDashs() throws Exception {
        Engine engine = battle();
        for (int i = 0; i < 20; i++) engine.advance(Combat.FRAME);
        ShipAPI a = ship(engine, "a"), b = ship(engine, "b"), e = ship(engine, "e");
        // A mutable HashMap lets the test switch isActive between advance calls; the spec proxy
        // has no answers, so all its methods return defaults.
        Map<String, Object> state = new HashMap<>(Map.of("getId", "diableavionics_slash", "canBeActivated", true,
                "getSpecAPI", fake(ShipSystemSpecAPI.class, Map.of())));
        ShipSystemAPI slash = fake(ShipSystemAPI.class, state);
        WingSystemAI ai = new WingSystemAI();
        ai.advance(engine, a, slash, e, Combat.FRAME);
        // e lies due north of a, which is a facing of 90 degrees.
        assertEquals(90f, a.getFacing(), 1e-3f, "aimed at e before the first dash");
        // Setting isActive to true and then false imitates one dash starting and ending.
        state.put("isActive", true);
        ai.advance(engine, a, slash, e, Combat.FRAME);
        state.put("isActive", false);

        // 下一次冲刺时目标是友舰 b：不再转向，冲刺中保持船自己的朝向
        a.setFacing(0f);
        ai.advance(engine, a, slash, b, Combat.FRAME);
        state.put("isActive", true);
        ai.advance(engine, a, slash, b, Combat.FRAME);
        assertEquals(0f, a.getFacing(), 1e-3f);
    }
}
