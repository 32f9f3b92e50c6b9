/*
 * Runs battles built from `stubs/sample-combat.json`, which each test edits through a callback
 * before writing it to a temp file, loading it with `Host.load` and starting it with
 * `Combat.start`. Tests then advance the engine in fixed `Combat.FRAME` steps. They check which
 * wings the mod's AI takes over, where fighters end up, how the anti-fighter rule zeroes hits, how
 * super burst charges and changes time multipliers, and how the reserve hangar refills a wing.
 * `tally` hooks a `DamageListener` that must be added before the frames run to see every hit. The
 * config test sets system properties and clears them in `finally`, so later battles start with the
 * defaults.
 */
package com.melvarix.stardock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.DamageListener;
import com.fs.starfarer.api.util.Misc;
import com.melvarix.stardock.antifighter.AntiFighterPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Combat;
import standin.Engine;
import standin.GameAI;
import standin.Host;

/** 战斗：示例场景 stubs/sample-combat.json（按需改动）按游戏的顺序开战、跑帧。 */
class CombatTest {

    /**
     * A fresh temp directory for each test, holding the edited `scenario.json`.
     */
    @TempDir
    Path dir;

    /** 示例场景改过后写成临时文件，像启动器那样加载、开战。 */
    private Engine battle(Consumer<JSONObject> edit) throws Exception {
        // The path is relative, so it resolves against the working directory; the tests expect to
        // run from the project root.
        JSONObject s = new JSONObject(Files.readString(Path.of("stubs/sample-combat.json")));
        // The callback edits the parsed scenario in place before it is written out, so an empty
        // callback runs the sample unchanged.
        edit.accept(s);
        Path file = dir.resolve("scenario.json");
        Files.writeString(file, s.toString());
        return Combat.start(Host.load(file));
    }

    /**
     * The lenient `org.json` parser accepts the unquoted keys and single-quoted strings used in
     * the inline scenario fragments.
     */
    private static JSONObject json(String text) {
        return new JSONObject(text);
    }

    private static void run(Engine engine, float seconds) {
        // Runs `round(seconds / FRAME)` whole frames, so simulated time is always a whole multiple
        // of `Combat.FRAME`.
        for (int i = 0; i < Math.round(seconds / Combat.FRAME); i++) engine.advance(Combat.FRAME);
    }

    private static ShipAPI ship(Engine engine, String name) {
        // Picks the first ship with the given display name and throws if none exists, so a typo in
        // a name fails fast.
        return engine.ships().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }

    private static FighterWingAPI wing(ShipAPI carrier, String wingId) {
        return carrier.getAllWings().stream().filter(w -> w.getWingId().equals(wingId)).findFirst().orElseThrow();
    }

    private static boolean gameAI(FighterWingAPI wing) {
        // True only when every member runs the game's own AI; an empty wing also gives true,
        // because `allMatch` holds on an empty stream.
        return wing.getWingMembers().stream().allMatch(f -> f.getShipAI() instanceof GameAI);
    }

    /** 打出的伤害按「武器 id→fighter/ship」记 {命中数, 被清零数}，另按开火的船名记伤害 [2]。 */
    private static Map<String, float[]> tally(Engine engine) {
        // Per weapon and target kind, slot 0 counts hits and slot 1 counts hits that did zero hull
        // damage. Per firing ship name, slot 2 adds up hull damage. Both kinds of key share one
        // map.
        Map<String, float[]> tally = new HashMap<>();
        engine.getListenerManager().addListener((DamageListener) (source, target, result) -> {
            // The casts rely on every hit in these scenarios being a projectile fired at a ship.
            DamagingProjectileAPI shot = (DamagingProjectileAPI) source;
            String key = shot.getWeapon().getId() + (((ShipAPI) target).isFighter() ? "→fighter" : "→ship");
            float[] t = tally.computeIfAbsent(key, k -> new float[3]);
            t[0]++;
            // A hit that deals zero hull damage is counted as nullified by the anti-fighter rule.
            if (result.getDamageToHull() == 0f) t[1]++;
            tally.computeIfAbsent(shot.getSource().getName(), k -> new float[3])[2] += result.getDamageToHull();
        });
        return tally;
    }

    @Test
    void fighterAndInterceptorWingsGetTheModAiAndCloseOnTheCarriersTarget() throws Exception {
        try (LogCapture log = LogCapture.start()) {
            Engine engine = battle(s -> {
                // The enemy cruiser loses its weapons and wings, so it cannot destroy the fighters
                // being measured.
                JSONObject cruiser = s.getJSONArray("fleets").getJSONObject(1).getJSONArray("members")
                        .getJSONObject(0).getJSONObject("variant");
                cruiser.put("weapons", json("{}")).put("wings", new JSONArray());
            });
            ShipAPI carrier = engine.getPlayerShip();
            ShipAPI cruiser = ship(engine, "敌巡洋舰");
            // Both take-overs are logged for side 0; the two messages name the interceptor AI and
            // the fighter AI.
            assertTrue(log.has("截击机AI：已接管 wing=sd_talon_wing owner=0"));
            assertTrue(log.has("战斗机AI：已接管 wing=sd_broadsword_wing owner=0"));
            for (String id : List.of("sd_talon_wing", "sd_broadsword_wing")) {
                FighterWingAPI wing = wing(carrier, id);
                assertFalse(gameAI(wing), id);
                // At the start, each wing leader is more than 2000 away from the cruiser, so the
                // later distance checks show real movement toward it.
                assertTrue(Misc.getDistance(wing.getLeader().getLocation(), cruiser.getLocation()) > 2000f, id);
            }
            run(engine, 15f);
            // The carrier has picked the cruiser as its target by the time the 15 seconds are up.
            assertEquals(cruiser, carrier.getShipTarget());
            for (String id : List.of("sd_talon_wing", "sd_broadsword_wing")) {
                for (ShipAPI f : wing(carrier, id).getWingMembers()) {
                    assertEquals(cruiser, f.getShipTarget(), id);
                    float d = Misc.getDistance(f.getLocation(), cruiser.getLocation());
                    // Every fighter must end up targeting the cruiser and holding between 150 and
                    // 800 from it.
                    assertTrue(d > 150f && d < 800f, id + " stand-off " + d);
                }
            }
        }
    }

    @Test
    void supportRangeZeroAndBomberWingsKeepTheGameAi() throws Exception {
        try (LogCapture log = LogCapture.start()) {
            Engine engine = battle(s -> {
                // Five bays make room for the three extra wings next to the sample's two.
                s.getJSONObject("hulls").getJSONObject("sd_carrier").put("fighterBays", 5);
                JSONObject wings = s.getJSONObject("wings");
                JSONObject variant = wings.getJSONObject("sd_broadsword_wing").getJSONObject("variant");
                // Common fields for the three test wings; only the trailing range differs: 4000
                // for the support and bomber wings, 0 for the escort.
                String wing = "fighters:2,refitTime:10,range:";
                wings.put("w_support", json("{role:'FIGHTER',support:true," + wing + "4000}").put("variant", variant));
                wings.put("w_escort", json("{role:'FIGHTER'," + wing + "0}").put("variant", variant));
                wings.put("w_bomber", json("{role:'BOMBER'," + wing + "4000}").put("variant", variant));
                s.getJSONArray("fleets").getJSONObject(0).getJSONArray("members").getJSONObject(0)
                        .getJSONObject("variant").getJSONArray("wings").put("w_support").put("w_escort").put("w_bomber");
            });
            ShipAPI carrier = engine.getPlayerShip();
            // The ordinary broadsword wing is still taken over, which shows the AI is active in
            // this battle.
            assertFalse(gameAI(wing(carrier, "sd_broadsword_wing")));
            for (String id : List.of("w_support", "w_escort", "w_bomber")) {
                assertTrue(gameAI(wing(carrier, id)), id);
                // The trailing space makes the match end at the id, so `w_escort` cannot match a
                // longer wing id that starts with it.
                assertFalse(log.has("wing=" + id + " "), id);
            }
        }
    }

    @Test
    void configKeysAndSystemPropertiesSwitchTheWingAiOff() throws Exception {
        // Builds a minimal mod root with `mod_info.json`, `hull_mods.csv` and a `fighterai.cfg`
        // that turns off both switches.
        Path root = dir.resolve("mod");
        Files.createDirectories(root.resolve("data/hullmods"));
        Files.copy(Path.of("mod_info.json"), root.resolve("mod_info.json"));
        Files.copy(Path.of("data/hullmods/hull_mods.csv"), root.resolve("data/hullmods/hull_mods.csv"));
        Files.writeString(root.resolve("fighterai.cfg"), "{\"enabled\": false, \"fighter_enabled\": false}");
        // 关掉哪个开关 → 截击机 / 战斗机联队是否还归游戏自己的 AI
        Object[][] cases = {{"star_dock_mod_root", root.toString(), true, true},
                {"star_dock_interceptor_ai", "off", true, false}, {"star_dock_fighter_ai", "off", false, true}};
        for (Object[] c : cases) {
            // The property is set before the battle is built and cleared in `finally`, so the next
            // case, and later tests, never see it.
            System.setProperty((String) c[0], (String) c[1]);
            try {
                ShipAPI carrier = battle(s -> { }).getPlayerShip();
                assertEquals(c[2], gameAI(wing(carrier, "sd_talon_wing")), c[0] + " interceptors");
                assertEquals(c[3], gameAI(wing(carrier, "sd_broadsword_wing")), c[0] + " fighters");
            } finally {
                System.clearProperty((String) c[0]);
            }
        }
    }

    @Test
    void antiFighterRuleNullifiesMediumAndLargeNonPdBallisticHitsOnFightersOnly() throws Exception {
        try (LogCapture log = LogCapture.start()) {
            Engine engine = battle(s -> {
                // 每艘炮艇：中 / 大口径非 PD 弹道、中口径 PD 弹道、大口径能量、小口径弹道，各打一个靶子
                String slots = "{M:{size:'MEDIUM'},L:{size:'LARGE'},P:{size:'MEDIUM'},E:{size:'LARGE'},S:{}}";
                // Hitpoints of 1e9 keep both targets alive for the whole 70 seconds.
                s.getJSONObject("hulls").put("gunboat", json("{size:'DESTROYER',hitpoints:1e9,slots:" + slots + "}"))
                        .put("drone", json("{size:'FIGHTER',hitpoints:1e9,radius:15}"));
                // Every weapon shares the same range, damage and short cooldown, so each
                // weapon-and-target pair gets well over the 1500 hits the assertions require.
                String gun = "range:2000,damagePerShot:10,cooldown:0.02";
                s.put("weapons", json("{m:{size:'MEDIUM'," + gun + "},l:{size:'LARGE'," + gun + "},"
                        + "pd:{size:'MEDIUM',hints:['PD']," + gun + "},e:{type:'ENERGY',size:'LARGE'," + gun + "},"
                        + "s:{" + gun + "}}"));
                String guns = "variant:{hull:'gunboat',weapons:{M:'m',L:'l',P:'pd',E:'e',S:'s'}}";
                // Gunboat `a` is the flagship and `b` sits 400 to the side. On the other side, the
                // drone is at y 500 and the hulk at x 400, y 500, within the 2000 range.
                s.put("fleets", new JSONArray("[{player:true,members:[{id:'a',name:'a',flagship:true," + guns + "},"
                        + "{id:'b',name:'b',x:400," + guns + "}]},{members:[{id:'f',name:'drone',y:500,"
                        + "variant:{hull:'drone'}},{id:'h',name:'hulk',x:400,y:500,variant:{hull:'gunboat'}}]}]"));
            });
            assertTrue(engine.hasPluginOfClass(AntiFighterPlugin.class));
            // Fixed targets keep the tally clean: every `→fighter` entry comes from `a` hitting
            // the drone, and every `→ship` entry from `b` hitting the hulk.
            ship(engine, "a").setShipTarget(ship(engine, "drone"));
            ship(engine, "b").setShipTarget(ship(engine, "hulk"));
            Map<String, float[]> tally = tally(engine);
            run(engine, 70f);
            // The plugin must be mounted exactly once per battle, as its single log line shows.
            assertEquals(1, log.lines.stream().filter(l -> l.contains("对空规则：已挂载")).count());
            float[] medium = tally.get("m→fighter"), large = tally.get("l→fighter");
            // Medium non-PD ballistic hits on a fighter are zeroed about a fifth of the time, give
            // or take 0.05. For example, 1600 hits with 320 zeroed gives 0.2.
            assertTrue(medium[0] > 1500 && Math.abs(medium[1] / medium[0] - 0.2f) < 0.05f, "medium " + medium[1]);
            // Large non-PD ballistic hits are zeroed about 40% of the time, with the same
            // tolerance.
            assertTrue(Math.abs(large[1] / large[0] - 0.4f) < 0.05f, "large " + large[1] / large[0]);
            // PD, energy and small guns are never zeroed against fighters, and no gun is zeroed
            // against a ship.
            for (String key : List.of("pd→fighter", "e→fighter", "s→fighter",
                    "m→ship", "l→ship", "pd→ship", "e→ship", "s→ship")) {
                assertTrue(tally.get(key)[0] > 1500, key);
                assertEquals(0f, tally.get(key)[1], key);
            }
        }
    }

    @Test
    void superBurstChargesFromDamageThenRunsSixSecondsOfTripleShipTime() throws Exception {
        try (LogCapture log = LogCapture.start()) {
            Engine engine = battle(s -> {
                s.getJSONObject("hulls").put("frigate", json("{size:'FRIGATE',hitpoints:2000,slots:{A:{}}}"))
                        .put("wall", json("{size:'CAPITAL_SHIP',hitpoints:1e9,radius:200}"));
                s.getJSONObject("weapons").put("zap", json("{type:'ENERGY',damagePerShot:100,range:2000,cooldown:0.1}"));
                // p：玩家舰，普通安装；q：友舰，S 插
                String frigate = "variant:{hull:'frigate',weapons:{A:'zap'},";
                s.put("fleets", new JSONArray("[{player:true,members:[{id:'p',name:'p',flagship:true," + frigate
                        + "hullMods:['star_dock_super_maneuver']}},{id:'q',name:'q',x:300," + frigate
                        + "sMods:['star_dock_super_maneuver']}}]},"
                        + "{members:[{id:'w',name:'wall',y:800,variant:{hull:'wall'}}]}]"));
            });
            ShipAPI player = engine.getPlayerShip(), sMod = ship(engine, "q");
            Map<String, float[]> tally = tally(engine);
            int start = -1, end = -1;
            float quota = 0f, sModQuota = 0f;
            boolean charging = false;
            // Runs at most 600 frames and stops at the first frame after the burst where the
            // player's time multiplier is no longer 3.
            for (int frame = 0; frame < 600 && end < 0; frame++) {
                // Damage is read before the frame advances, so `quota` holds the damage dealt up
                // to the frame in which the burst starts.
                float dealt = tally.getOrDefault("p", new float[3])[2];
                float sModDealt = tally.getOrDefault("q", new float[3])[2];
                engine.advance(Combat.FRAME);
                boolean burst = player.getMutableStats().getTimeMult().getModifiedValue() == 3f;
                String status = String.join(" | ", engine.statusLines());
                if (start < 0 && burst) {
                    start = frame;
                    quota = dealt;
                } else if (start < 0) {
                    // The regex accepts only a charge between 1% and 99%, which proves a partial
                    // charge was shown before the burst.
                    charging |= status.matches(".*超能爆发: 充能 [1-9]\\d?%.*");
                } else if (!burst) {
                    end = frame;
                }
                if (burst) assertTrue(status.contains("超能爆发: 爆发中"), status);
                // 整场时间倍率由插件在下一帧的开头对上
                if (burst && frame > start) assertEquals(1f / 3f, engine.getTimeMult().getModifiedValue(), 1e-4f);
                // Zero means not yet recorded; `q`'s damage is stored in the first frame its own
                // time multiplier reads 3.
                if (sModQuota == 0f && sMod.getMutableStats().getTimeMult().getModifiedValue() == 3f) {
                    sModQuota = sModDealt;
                }
            }
            // One more frame lets the plugin put the engine time multiplier back to 1 after the
            // burst.
            engine.advance(Combat.FRAME);
            assertEquals(1f, engine.getTimeMult().getModifiedValue());
            assertTrue(charging && String.join("", engine.statusLines()).contains("超能爆发: 充能"));
            assertTrue(log.has("超能爆发[p/frigate#") && log.has("：爆发开始 6 秒") && log.has("：爆发结束"));
            // The charge quota is 2800 for a frigate, and the zap's 100-damage shots allow it to
            // be overshot by less than 100.
            assertTrue(quota >= 2800f && quota < 2900f, "frigate quota " + quota);
            // As an S-mod the quota is 25% higher: 2800 × 1.25 = 3500, with the same shot-sized
            // margin.
            assertTrue(sModQuota >= 3500f && sModQuota < 3600f, "S-mod quota " + sModQuota);
            // A 6-second burst lasts `6 / FRAME` frames, with a tolerance of 1.5 frames.
            assertEquals(6f / Combat.FRAME, end - start, 1.5f, "burst frames");
        }
    }

    @Test
    void reserveHangarReplacesThePlayerCarriersLossesAtOnceUntilItsPoolIsEmpty() throws Exception {
        try (LogCapture log = LogCapture.start()) {
            Engine engine = battle(s -> {
                JSONObject wings = s.getJSONObject("wings");
                wings.getJSONObject("sd_talon_wing").put("refitTime", 20);
                // Each killer shot does 1000 damage with a 1-second cooldown; `maxAmmo` is
                // appended per weapon, so `k4` has 4 shots and `k1` has 1.
                String killer = "{type:'ENERGY',damagePerShot:1000,range:4000,cooldown:1,maxAmmo:";
                s.getJSONObject("weapons").put("k4", json(killer + "4}")).put("k1", json(killer + "1}"));
                // A：玩家的航母；B：友军航母，不是玩家舰。两艘都装后备机库，联队 3 架、整备 20 秒 → 池 3
                String carrier = "variant:{hull:'sd_carrier',wings:['sd_talon_wing'],"
                        + "hullMods:['star_dock_reserve_hangar']}";
                s.put("fleets", new JSONArray("[{player:true,members:[{id:'A',name:'A',flagship:true," + carrier
                        + "},{id:'B',name:'B',x:2000," + carrier + "}]},{members:[{id:'e1',name:'e1',y:3000,"
                        + "variant:{hull:'sd_cruiser',weapons:{WS001:'k4'}}},{id:'e2',name:'e2',x:2000,y:3000,"
                        + "variant:{hull:'sd_cruiser',weapons:{WS001:'k1'}}}]}]"));
            });
            FighterWingAPI wingA = wing(ship(engine, "A"), "sd_talon_wing");
            FighterWingAPI wingB = wing(ship(engine, "B"), "sd_talon_wing");
            ShipAPI e1 = ship(engine, "e1"), e2 = ship(engine, "e2");
            // 240 frames leave time for all five shots but not for a 20-second refit.
            for (int frame = 0; frame < 240; frame++) {
                // 敌舰各盯一支联队打：e1 有 4 发，e2 有 1 发，一发一架
                if (!wingA.getWingMembers().contains(e1.getShipTarget())) e1.setShipTarget(wingA.getLeader());
                if (!wingB.getWingMembers().contains(e2.getShipTarget())) e2.setShipTarget(wingB.getLeader());
                engine.advance(Combat.FRAME);
                if (frame == 75) {
                    // By frame 75, A's wing is back to full strength: 3 losses were filled at once
                    // and the status line shows the pool at 0.
                    assertEquals(3, wingA.getWingMembers().size(), "three losses replaced at once");
                    assertTrue(engine.statusLines().contains("后备机库 · 利爪: 0"), engine.statusLines().toString());
                }
            }
            assertTrue(log.has("后备机库[A/sd_carrier#") && log.has("本场补充池已建：利爪=3") && log.has("池已用尽"));
            // Exactly three single-fighter refills are logged for A, one for each fighter in the
            // pool of 3.
            assertEquals(3, log.lines.stream().filter(l -> l.startsWith("后备机库[A/") && l.contains(" 补充 1 架"))
                    .count());
            // e1's four hits mean three refills from the pool; the fourth loss leaves 3 − 1 = 2
            // fighters until the refit.
            assertEquals(2, wingA.getWingMembers().size(), "the fourth loss waits for the 20 s refit");
            // e2 kills one of B's fighters; B is not the player's ship, so it gets no refill and
            // stays at 2.
            assertEquals(2, wingB.getWingMembers().size(), "not the player's ship: no reserve");
            assertFalse(log.lines.stream().anyMatch(l -> l.startsWith("后备机库[B/") && l.contains(" 补充 ")));
        }
    }
}
