/*
 * Tests the mod's campaign-side behaviour by driving a scripted Campaign. Each test builds a
 * scenario from the shared hull and wing specs plus its own factions, fleets and markets, writes
 * it to a temp file, and starts and loads it through `loaded`. It then steps through `meet`,
 * `leave`, `join`/`finish`, `tick`, `despawn`, `save` or a second `load`, and checks variants,
 * faction hull-mod and fighter lists, registered wing specs and log lines.
 * `NpcCarrierHangar.hasTemporaryInstalls()` and the `Global.getSettings()` wing registry live
 * outside any one test, so several tests end by asserting both are cleared. Every step needs a
 * `Campaign` that `loaded` has already started and loaded once.
 */
package com.melvarix.stardock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.melvarix.stardock.encounter.NpcCarrierBattleCleanup;
import com.melvarix.stardock.encounter.NpcCarrierEncounterPlugin;
import com.melvarix.stardock.encounter.NpcCarrierHangar;
import com.melvarix.stardock.hullmods.CargoToHangarSweeper;
import com.melvarix.stardock.npcguard.NpcGuardMath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Campaign;
import standin.Fleet;
import standin.Member;

/** 战役侧：读档维护、NPC 舰队相遇加装、收回、读档后补键、存档前清势力联队，都经游戏替身的战役步骤。 */
class CampaignTest {

    /**
     * Hull-mod id of the cargo-to-hangar fit; `carries` and the fitting tests look for it on a
     * variant.
     */
    private static final String HANGAR = "star_dock_cargo_to_hangar";
    /**
     * `sd_carrier` and `sd_station` both have 2 fighter bays, but only `sd_station` has the
     * station tag. `sd_tender` has no bays and `sd_frigate` is a frigate. This gives one hull for
     * each branch of the NPC fitting rule. `sd_talon_wing` is the only wing and has 3 fighters.
     */
    private static final String SPECS = """
        {"hulls": {
          "sd_carrier": {"size": "CRUISER", "cargo": 200, "fighterBays": 2},
          "sd_tender": {"size": "DESTROYER", "cargo": 100},
          "sd_frigate": {"size": "FRIGATE", "cargo": 40},
          "sd_station": {"size": "CRUISER", "cargo": 200, "fighterBays": 2, "tags": ["station"]},
          "sd_fighter": {"size": "FIGHTER"}},
         "wings": {"sd_talon_wing": {"role": "INTERCEPTOR", "fighters": 3, "op": 8,
                                     "variant": {"hull": "sd_fighter"}}}}""";
    /**
     * A single-wing loadout shared by most carriers in these scenarios.
     */
    private static final List<String> TALON = List.of("sd_talon_wing");

    /**
     * JUnit gives each test a fresh directory, so `campaign.json` never carries over between
     * tests.
     */
    @TempDir Path dir;

    /**
     * The `mods` varargs become the variant's `hullMods` array; the wing list goes in as given, so
     * an empty list means no wings at all.
     */
    private static JSONObject ship(String id, String hull, List<String> wings, String... mods) {
        return new JSONObject().put("id", id).put("variant", new JSONObject().put("hull", hull)
                .put("wings", wings).put("hullMods", List.of(mods)));
    }

    /**
     * The `player` flag is set only for the fleet whose id is exactly `player_fleet`. A fleet with
     * faction `player` under another id, such as `colony_patrol`, is an NPC fleet.
     */
    private static JSONObject fleet(String id, String faction, JSONObject... ships) {
        return new JSONObject().put("id", id).put("faction", faction).put("player", id.equals("player_fleet"))
                .put("members", List.of(ships));
    }

    /** 场景（SPECS + 势力 + 舰队 + 市场）写进临时文件，造 sector，读一次档。 */
    private Campaign loaded(JSONObject factions, JSONArray markets, JSONObject... fleets) throws Exception {
        // `SPECS` is re-parsed on every call, so one test's additions never leak into another's
        // scenario.
        JSONObject s = new JSONObject(SPECS).put("factions", factions).put("fleets", List.of(fleets))
                .put("markets", markets);
        Path file = dir.resolve("campaign.json");
        Files.writeString(file, s.toString());
        // `start` builds the sector from the file, and `load` then runs the game-load hooks once.
        // Tests that call `c.load()` again are simulating a second load of the same sector.
        Campaign c = Campaign.start(file);
        c.load();
        return c;
    }

    /**
     * Shortcut for scenarios with no faction data and no markets.
     */
    private Campaign loaded(JSONObject... fleets) throws Exception {
        return loaded(new JSONObject(), new JSONArray(), fleets);
    }

    private static Member member(Campaign c, String fleet, String id) {
        return c.sector.fleet(fleet).member(id);
    }

    /**
     * True when the member's current variant carries the hangar mod; it reads the live variant, so
     * it reflects any clone swapped in.
     */
    private static boolean carries(Campaign c, String fleet, String id) {
        return member(c, fleet, id).getVariant().hasHullMod(HANGAR);
    }

    /**
     * Counts instances rather than checking presence, so the test can tell a helper registered
     * once from one registered twice.
     */
    private static long count(List<?> objects, Class<?> c) {
        return objects.stream().filter(c::isInstance).count();
    }

    /**
     * Virtual wings are recognised only by the `star_dock_vk_` prefix of the wing id.
     */
    private static boolean hasVirtualWing(ShipVariantAPI v) {
        return v.getWings().stream().anyMatch(w -> w.startsWith("star_dock_vk_"));
    }

    @Test
    void gameLoadScrubsNpcsAndFactionsButNotThePlayerAndMountsEachHelperOnce() throws Exception {
        // `ours` is the guard's list of the mod's own hull-mod ids. `heavyarmor` is added to the
        // known list as a non-mod entry that must survive the scrub.
        List<String> ours = List.of(NpcGuardMath.OUR_HULLMOD_IDS);
        List<String> known = new ArrayList<>(ours);
        known.add("heavyarmor");
        JSONObject factions = new JSONObject()
                .put("pirates", new JSONObject().put("knownHullMods", known).put("priorityHullMods", ours))
                .put("player", new JSONObject().put("player", true).put("knownHullMods", known));
        Campaign c = loaded(factions, new JSONArray(),
                fleet("player_fleet", "player", ship("m_frigate", "sd_frigate", List.of(), "star_dock_missile_boost")),
                fleet("raiders", "pirates", ship("r_frigate", "sd_frigate", List.of(),
                        "star_dock_missile_boost", "star_dock_cargo_to_ammo", "heavyarmor")));

        // Both factions end with only `heavyarmor`, so the player faction's known list is scrubbed
        // too, while ships in the player fleet keep their mods.
        for (String f : List.of("pirates", "player")) {
            assertEquals(Set.of("heavyarmor"), c.sector.faction(f).getKnownHullMods());
        }
        // The pirates' priority list held only mod ids, so after the scrub it is empty.
        assertTrue(c.sector.faction("pirates").getPriorityHullMods().isEmpty());
        assertFalse(member(c, "raiders", "r_frigate").getVariant().hasHullMod("star_dock_missile_boost"));
        assertFalse(member(c, "raiders", "r_frigate").getVariant().hasHullMod("star_dock_cargo_to_ammo"));
        assertTrue(member(c, "raiders", "r_frigate").getVariant().hasHullMod("heavyarmor"));
        assertTrue(member(c, "player_fleet", "m_frigate").getVariant().hasHullMod("star_dock_missile_boost"));

        // A second load re-runs the registration hooks; the three counts below prove each helper
        // is added only when it is missing.
        c.load(); // 第二次读档
        assertEquals(1, count(c.sector.scripts(), CargoToHangarSweeper.class));
        assertEquals(1, count(c.sector.plugins(), NpcCarrierEncounterPlugin.class));
        assertEquals(1, count(c.sector.getAllListeners(), NpcCarrierBattleCleanup.class));
    }

    /**
     * Of the seven raider ships, only `r_carrier` (a cruiser with bays and wings) and `r_tender`
     * (a destroyer given `converted_hangar`) are fitted. The frigate, the wingless carrier, the
     * carrier with `converted_fighterbay`, the station-tagged hull and the fighter hull are
     * skipped, as are the player fleet and `colony_patrol`.
     */
    @Test
    void meetingAnNpcFleetFitsTheHangarOnACloneOfEachCarrierWithWingsOnly() throws Exception {
        Campaign c = loaded(
                fleet("player_fleet", "player", ship("m_carrier", "sd_carrier", TALON)),
                fleet("raiders", "pirates",
                        ship("r_carrier", "sd_carrier", TALON),
                        ship("r_tender", "sd_tender", TALON, "converted_hangar"),
                        ship("r_frigate", "sd_frigate", TALON),
                        ship("r_empty", "sd_carrier", List.of()),
                        ship("r_blocked", "sd_carrier", TALON, "converted_fighterbay"),
                        ship("r_station", "sd_station", TALON),
                        ship("r_fighter", "sd_fighter", List.of())),
                fleet("colony_patrol", "player", ship("cp_carrier", "sd_carrier", TALON)));
        // Holds the variant from before the meeting, so the test can show the fit lands on a new
        // variant object and leaves this one untouched.
        ShipVariantAPI before = member(c, "raiders", "r_carrier").getVariant();

        c.meet(c.sector.fleet("raiders"));
        c.leave();
        c.meet(c.sector.fleet("colony_patrol"));
        c.leave();

        Member carrier = member(c, "raiders", "r_carrier");
        ShipVariantAPI fitted = carrier.getVariant();
        assertTrue(fitted.hasHullMod(HANGAR));
        assertFalse(before.hasHullMod(HANGAR), "the fit goes on a clone");
        assertTrue(hasVirtualWing(fitted), fitted.getWings().toString());
        // The base hull has 2 bays; the virtual wings add decks on top of that.
        assertTrue(carrier.ship().getNumFighterBays() > 2);
        assertTrue(carries(c, "raiders", "r_tender"));
        for (String id : List.of("r_frigate", "r_empty", "r_blocked", "r_station", "r_fighter")) {
            assertFalse(carries(c, "raiders", id), id);
        }
        // `colony_patrol` belongs to the player faction, so it is not fitted even though it is not
        // the player fleet.
        assertFalse(carries(c, "colony_patrol", "cp_carrier"));
        assertFalse(member(c, "player_fleet", "m_carrier").getVariant().hasHullMod(HANGAR));

        // Meeting an already-fitted fleet again must keep the same variant object rather than
        // cloning a second time.
        c.meet(c.sector.fleet("raiders")); // 已装的不再换副本
        assertSame(fitted, carrier.getVariant());
    }

    @Test
    void theReportedBattleTakesTheTemporaryFitBackAndSettlesTheRecords() throws Exception {
        Campaign c = loaded(fleet("player_fleet", "player"),
                fleet("raiders", "pirates", ship("r_carrier", "sd_carrier", TALON)));
        Fleet raiders = c.sector.fleet("raiders");
        c.meet(raiders);
        // The record of temporary installs is static, so it is checked before and after the battle
        // to show the report clears it.
        assertTrue(NpcCarrierHangar.hasTemporaryInstalls());

        // `join` starts the battle with the raiders, and `finish` delivers its report, which is
        // what triggers the cleanup here.
        c.finish(c.join(raiders));
        c.leave();

        Member carrier = member(c, "raiders", "r_carrier");
        assertFalse(carrier.getVariant().hasHullMod(HANGAR));
        // After cleanup the variant points back to the registered hull spec object itself, not to
        // an equal copy.
        assertSame(Global.getSettings().getHullSpec("sd_carrier"), carrier.getVariant().getHullSpec());
        // Empty entries are dropped because the wing list can keep empty slots where virtual wings
        // were removed.
        assertEquals(TALON, carrier.getVariant().getWings().stream().filter(w -> !w.isEmpty()).toList());
        assertEquals(2, carrier.ship().getNumFighterBays());
        assertFalse(NpcCarrierHangar.hasTemporaryInstalls());
        // Cleanup also unregisters every `star_dock_vk_` wing spec, not just the ones on this
        // carrier.
        assertTrue(Global.getSettings().getAllFighterWingSpecs().stream()
                .noneMatch(w -> w.getId().startsWith("star_dock_vk_")), "virtual wings reclaimed");
    }

    @Test
    void despawnAndSaveTakeBackWhatNoBattleReportCleaned() throws Exception {
        Campaign c = loaded(fleet("player_fleet", "player"),
                fleet("raiders", "pirates", ship("r_carrier", "sd_carrier", TALON)),
                fleet("smugglers", "pirates", ship("s_carrier", "sd_carrier", TALON)));
        Fleet raiders = c.sector.fleet("raiders");
        c.meet(raiders);
        c.leave();
        // `despawn` comes right after `leave`, with no `tick` between, so the removal must come
        // from the despawn path itself.
        c.despawn(raiders);
        assertFalse(raiders.member("r_carrier").getVariant().hasHullMod(HANGAR));

        Fleet smugglers = c.sector.fleet("smugglers");
        c.meet(smugglers);
        c.leave();
        assertTrue(smugglers.member("s_carrier").getVariant().hasHullMod(HANGAR));
        // `save` runs with no sweep tick before it, so it alone has to strip the fit and the
        // virtual wings.
        c.save();

        assertFalse(smugglers.member("s_carrier").getVariant().hasHullMod(HANGAR));
        assertFalse(hasVirtualWing(smugglers.member("s_carrier").getVariant()));
        assertFalse(NpcCarrierHangar.hasTemporaryInstalls());
    }

    @Test
    void theSweeperWaitsForTheDialogToCloseThenCleans() throws Exception {
        Campaign c = loaded(fleet("player_fleet", "player"),
                fleet("raiders", "pirates", ship("r_carrier", "sd_carrier", TALON)));
        c.meet(c.sector.fleet("raiders"));
        // The tick runs while the encounter dialog is still open, and the fit must survive it.
        c.tick();
        assertTrue(carries(c, "raiders", "r_carrier"), "the open dialog holds the fleet");

        c.leave();
        // Once `leave` closes the dialog, the next tick lets the sweeper remove the fit and the
        // virtual wings and clear the record.
        c.tick();
        assertFalse(carries(c, "raiders", "r_carrier"));
        assertFalse(hasVirtualWing(member(c, "raiders", "r_carrier").getVariant()));
        assertFalse(NpcCarrierHangar.hasTemporaryInstalls());
    }

    @Test
    void theFirstSweepAfterALoadRegistersSavedVirtualWingsAgain() throws Exception {
        // `SPECS` defines only `sd_talon_wing`, so the talon key has a source wing to rebuild from
        // and the ghost key has none.
        List<String> wings = List.of("star_dock_vk_sd_talon_2_wing", "star_dock_vk_sd_ghost_2_wing");
        // The saved ship is a mothballed hangar carrier in a market's storage submarket, not a
        // member of any fleet.
        JSONArray markets = new JSONArray().put(new JSONObject().put("id", "port").put("submarkets",
                new JSONArray().put(new JSONObject().put("id", "storage")
                        .put("mothballed", List.of(ship("s_carrier", "sd_carrier", wings, HANGAR))))));
        try (LogCapture log = LogCapture.start()) {
            Campaign c = loaded(new JSONObject(), markets, fleet("player_fleet", "player"));
            c.tick();
            // The first tick registers the talon key again; the rebuilt spec has the 2 fighters
            // asserted here.
            assertEquals(2, Global.getSettings().getFighterWingSpec("star_dock_vk_sd_talon_2_wing").getNumFighters());
            assertNull(Global.getSettings().getFighterWingSpec("star_dock_vk_sd_ghost_2_wing"));
            // The stored ship's wing list is left exactly as saved, including the ghost key that
            // could not be registered.
            assertEquals(wings, c.sector.getEconomy().getMarketsCopy().get(0).getSubmarketsCopy().get(0).getCargo()
                    .getMothballedShips().getMembersListCopy().get(0).getVariant().getWings());

            c.load(); // 再读一次档：新的兜底脚本再巡检一遍，找不到源的键不再记
            c.tick();
            // Across both loads and both sweeps, the ghost key with no source is logged exactly
            // once.
            assertEquals(1, log.lines.stream().filter(l -> l.contains("键=star_dock_vk_sd_ghost_2_wing")).count());
        }
    }

    @Test
    void aRevivedKeyStaysWhileAnotherSavedShipStillListsIt() throws Exception {
        // The same key is listed both by the player carrier and by the stored carrier in the
        // market.
        String key = "star_dock_vk_sd_talon_2_wing";
        List<String> wings = List.of(key, "sd_talon_wing");
        JSONArray markets = new JSONArray().put(new JSONObject().put("id", "port").put("submarkets",
                new JSONArray().put(new JSONObject().put("id", "storage")
                        .put("mothballed", List.of(ship("s_carrier", "sd_carrier", wings, HANGAR))))));
        Campaign c = loaded(new JSONObject(), markets,
                fleet("player_fleet", "player", ship("m_carrier", "sd_carrier", wings, HANGAR)));
        c.tick();
        Member m = member(c, "player_fleet", "m_carrier");
        m.setVariant(m.getVariant(), false, true); // 造船：新的内置机库不再用 key
        // The hangar mod is removed after the rebuild, so the following tick sees a carrier that
        // no longer uses the key.
        m.getVariant().removeMod(HANGAR);
        c.tick();
        assertEquals(List.of("sd_talon_wing"), m.getVariant().getWings().stream().filter(w -> !w.isEmpty()).toList());
        // The key stays registered because the stored carrier still lists it.
        assertNotNull(Global.getSettings().getFighterWingSpec(key), "the stored carrier still lists it");
        // The sweep must not register a new talon key for the wing the player carrier still has.
        assertNull(Global.getSettings().getFighterWingSpec("star_dock_vk_sd_talon_3_wing"));
    }

    /**
     * `save` removes every `star_dock_vk_` id from both the known and priority fighter lists of
     * each faction, the player's included, and keeps ordinary wings such as `sd_talon_wing`.
     */
    @Test
    void beforeSaveDropsVirtualWingKeysFromEveryFactionAndKeepsTheRest() throws Exception {
        JSONObject factions = new JSONObject()
                .put("pirates", new JSONObject()
                        .put("knownFighters", List.of("sd_talon_wing", "star_dock_vk_sd_talon_2_wing"))
                        .put("priorityFighters", List.of("star_dock_vk_sd_talon_1_wing", "sd_talon_wing")))
                .put("player", new JSONObject().put("player", true)
                        .put("knownFighters", List.of("star_dock_vk_sd_talon_3_wing")));
        Campaign c = loaded(factions, new JSONArray(), fleet("player_fleet", "player"));
        c.save();
        assertEquals(Set.of("sd_talon_wing"), c.sector.faction("pirates").getKnownFighters());
        assertEquals(Set.of("sd_talon_wing"), c.sector.faction("pirates").getPriorityFighters());
        assertTrue(c.sector.faction("player").getKnownFighters().isEmpty());
    }
}
