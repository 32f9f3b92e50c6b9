/*
 * Tests hull mods as the refit screen sees them. Before each test, the first fleet of
 * `stubs/sample-refit.json` is loaded into `fleet`, keyed by member id. `listing` returns Refit's
 * text lines for a member. `refit` applies an add/remove JSON to its variant, rebuilds the ship
 * with `setVariant`, and returns the result. The checks cover cargo, ammo, missile stats, fighter
 * bays, hull spec identity and registered wing specs, with the expected numbers built from the
 * mod's math helpers. Two tests call `load` again inside the test to catch the load log or a
 * system property.
 */
package com.melvarix.stardock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.melvarix.stardock.cargoammo.CargoToAmmoMath;
import com.melvarix.stardock.cargohangar.BuiltInDecks;
import com.melvarix.stardock.cargohangar.VirtualWingSpecs;
import com.melvarix.stardock.missiles.MissileBoostMath;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Member;
import standin.Refit;
import standin.Ship;

/** 改装界面上的船插：按游戏的加载与造船顺序走示例场景 stubs/sample-refit.json。 */
class RefitTest {

    /**
     * Insertion order follows the scenario. Calling `load` again replaces each entry with a
     * freshly loaded member of the same id.
     */
    private final Map<String, Member> fleet = new LinkedHashMap<>();

    @BeforeEach
    void load() throws Exception {
        JSONObject scenario = Host.load(Path.of("stubs/sample-refit.json"));
        // Only the first fleet in the scenario is read.
        Host.membersOf(scenario.getJSONArray("fleets").getJSONObject(0)).forEach(m -> fleet.put(m.getId(), m));
    }

    private List<String> listing(String id) {
        return Refit.listing(fleet.get(id));
    }

    private Ship refit(String id, String json) {
        // The changes go onto the current variant; `setVariant(variant, false, true)` then
        // rebuilds the ship from it, as the shipyard would, before the new ship is read.
        Refit.apply(fleet.get(id).getVariant(), new JSONObject(json));
        Member m = fleet.get(id);
        m.setVariant(m.getVariant(), false, true);
        return m.ship();
    }

    private static float cargo(Ship ship) {
        // Effective cargo is the hull's base cargo passed through the ship's cargo modifier, so
        // every mod and skill bonus is included.
        return ship.getMutableStats().getCargoMod().computeEffective(ship.getHullSpec().getCargo());
    }

    private static WeaponAPI weapon(Ship ship, String slot) {
        // Picks the weapon mounted in the named slot and throws if the slot is empty or missing.
        return ship.getAllWeapons().stream().filter(w -> w.getSlot().getId().equals(slot)).findFirst().orElseThrow();
    }

    @Test
    void modLoadLogsAndGivesFluxWingsNoWeaponFlux() throws Exception {
        try (LogCapture log = LogCapture.start()) {
            // Loads again inside the capture, because the load from `@BeforeEach` has already run
            // before the appender was attached.
            load();
            assertTrue(log.has("星坞船插集已加载") && log.has("star_dock_hullmods: loaded（version=0.26.1）"));
        }
        // Talon and warthog wings get `no_weapon_flux` at load time, but broadsword does not.
        assertTrue(wing("sd_talon_wing").getVariant().hasHullMod("no_weapon_flux"));
        assertTrue(wing("sd_warthog_wing").getVariant().hasHullMod("no_weapon_flux"));
        assertFalse(wing("sd_broadsword_wing").getVariant().hasHullMod("no_weapon_flux"));
    }

    @Test
    void compatOffLeavesWingsAlone() throws Exception {
        // The property is set only around this second load and removed right after, so no other
        // test sees it.
        System.setProperty("star_dock_compat", "off");
        try {
            load();
        } finally {
            System.clearProperty("star_dock_compat");
        }
        assertFalse(wing("sd_talon_wing").getVariant().hasHullMod("no_weapon_flux"));
    }

    private static FighterWingSpecAPI wing(String id) {
        return Host.settings.getFighterWingSpec(id);
    }

    @Test
    void cargoToAmmoTurnsCargoIntoAmmo() {
        List<String> lines = listing("m_ammo");
        Ship ship = fleet.get("m_ammo").ship();
        assertEquals(0f, cargo(ship));
        WeaponAPI harpoon = weapon(ship, "WS001");
        // The expected value is built with the same `bonusForWeapon` helper, so this checks that
        // the mod applies the bonus on top of the base 5, not the formula itself.
        assertEquals(5 + CargoToAmmoMath.bonusForWeapon(300f, 2, 750f), harpoon.getMaxAmmo());
        // The ammo is filled to the new maximum, not left at the old one.
        assertEquals(harpoon.getMaxAmmo(), harpoon.getAmmo());
        assertEquals(40 + CargoToAmmoMath.bonusForWeapon(300f, 2, 200f), weapon(ship, "WS002").getMaxAmmo());
        // The listing rows pair each weapon's 750 and 200, the same figures passed to
        // `bonusForWeapon`, with the bonuses +20 and +75.
        assertTrue(lines.contains("| 鱼叉导弹 | 750 | +20") && lines.contains("| 轨道炮 | 200 | +75"));
        // Cargo-to-ammo and cargo-to-hangar exclude each other; the refusal names the other mod.
        assertTrue(listing("m_carrier").contains("applicable star_dock_cargo_to_ammo: no — "
                + "本舰装有“货舱改机库”，与本船插互斥：两者都要把载货量换成别的东西，请先卸下它。"));
        // 没有合格武器的舰不动载货
        assertEquals(100f, cargo(refit("m_tender", "{\"add\": [\"star_dock_cargo_to_ammo\"]}")));
    }

    @Test
    void cargoExcludingOwnKeepsOtherSourcesOnly() {
        StatBonus cargo = new StatBonus();
        cargo.modifyFlat("skill", 20f);
        cargo.modifyPercent("skill", 50f);
        cargo.modifyMult("skill", 2f);
        cargo.modifyFlat("star_dock_cargo_to_ammo", 100f);
        cargo.modifyPercent("star_dock_cargo_to_ammo", 10f);
        cargo.modifyMult("star_dock_cargo_to_ammo", 0f);
        // Only the mod's own entries are dropped: (100 base + 50% of 100 + 20 flat) × 2 = 340. If
        // the own ×0 entry were kept, cargo would come to zero.
        assertEquals((100f + 50f + 20f) * 2f, CargoToAmmoMath.cargoExcludingOwn(cargo, 100f, "star_dock_cargo_to_ammo"));
    }

    @Test
    void idleMountsTurnEmptyCountableSlotsIntoCargo() {
        List<String> lines = listing("m_idle");
        // 空的大槽 +8、小槽 +2；内置的空槽不计
        assertEquals(310f, cargo(fleet.get("m_idle").ship()));
        assertTrue(lines.contains("本舰空槽：大 1 个（+8）、中 0 个（+0）、小 1 个（+2），合计载货量 +10。"));
        assertTrue(lines.contains("本舰载货量：基础 300，现在 310（含其它船插与技能的加成）。"));
        // A frigate with no empty slots keeps its base 40 cargo.
        assertEquals(40f, cargo(refit("m_frigate", "{\"add\": [\"star_dock_idle_mounts\"]}")));
        assertTrue(listing("m_frigate").contains("本舰没有空置的武器槽 —— 本船插没有任何效果。"));
    }

    @Test
    void missileBoostSpeedsMissilesAndHalvesTheirAmmo() {
        Ship ship = fleet.get("m_idle").ship();
        MutableShipStatsAPI stats = ship.getMutableStats();
        // On `m_idle`, missile max speed comes out ×1.3 and acceleration ×1.5, checked by feeding
        // 100 through each bonus.
        assertEquals(130f, stats.getMissileMaxSpeedBonus().computeEffective(100f), 0.01f);
        assertEquals(150f, stats.getMissileAccelerationBonus().computeEffective(100f), 0.01f);
        // The two slots end with a max ammo of 3 and 40.
        assertEquals(3, weapon(ship, "WS001").getMaxAmmo());
        assertEquals(40, weapon(ship, "WS002").getMaxAmmo());
    }

    @Test
    void cargoToAmmoBesideMissileBoostHalvesOnlyTheMissiles() {
        // 减半的是导弹加过的总数；轨道炮保留加过的全量
        Ship both = refit("m_ammo", "{\"add\": [\"star_dock_missile_boost\"]}");
        // The halving is applied to the missile total after the cargo-to-ammo bonus, while the
        // railgun keeps its full boosted count.
        assertEquals(MissileBoostMath.halvedAmmo(5 + CargoToAmmoMath.bonusForWeapon(300f, 2, 750f)),
                weapon(both, "WS001").getMaxAmmo());
        assertEquals(40 + CargoToAmmoMath.bonusForWeapon(300f, 2, 200f), weapon(both, "WS002").getMaxAmmo());
    }

    @Test
    void missileBoostGivesNothingWithAOneRoundMissile() {
        List<String> lines = listing("m_frigate");
        Ship ship = fleet.get("m_frigate").ship();
        // With a one-round missile the speed bonus stays at 100, meaning nothing was applied, and
        // the ammo remains 1.
        assertEquals(100f, ship.getMutableStats().getMissileMaxSpeedBonus().computeEffective(100f));
        assertEquals(1, weapon(ship, "WS001").getMaxAmmo());
        assertTrue(lines.contains("本舰没有合格导弹武器（需要所有导弹武器的备弹都不少于 2 发），本船插没有任何效果。"));
    }

    @Test
    void cargoToHangarAddsDecksOnACloneAndRemovingRestoresTheHull() {
        ShipHullSpecAPI original = Host.settings.getHullSpec("sd_carrier");
        List<String> lines = listing("m_carrier");
        Ship ship = fleet.get("m_carrier").ship();
        ShipHullSpecAPI clone = ship.getVariant().getHullSpec();
        // The fit works on a cloned hull spec, so the shared registered spec is never changed.
        assertNotSame(original, clone);
        assertTrue(clone.isBuiltInMod("star_dock_cargo_to_hangar_guard"));
        List<String> decks = clone.getBuiltInWings();
        // The deck keys come in this order: two talon decks, then a broadsword deck.
        assertEquals(List.of("star_dock_vk_sd_talon_3_wing", "star_dock_vk_sd_talon_1_wing",
                "star_dock_vk_sd_broadsword_3_wing"), decks);
        // Each registered virtual wing has the fighter count that `fightersOfKey` reads from its
        // key.
        for (String key : decks) assertEquals(VirtualWingSpecs.fightersOfKey(key), wing(key).getNumFighters());
        // The 2 base bays plus one per deck key, 5 in all.
        assertEquals(2 + decks.size(), ship.getNumFighterBays());
        assertTrue(lines.contains("| 利爪 | 2.7 | +4 架 | 2 个 | 3+1") && lines.contains("| 阔剑 | 3.3 | +3 架 | 1 个 | 3"));
        assertTrue(listing("m_ammo").contains("applicable star_dock_cargo_to_hangar: no — "
                + "本舰装有“货舱改弹药库”，与本船插互斥：请先在船坞卸下它。"));
        assertTrue(listing("m_frigate").contains("applicable star_dock_cargo_to_hangar: no — 本舰装有“战机甲板改装”"
                + "（converted_fighterbay），机库已被改造成货舱，本船插不会有任何效果，因此不能安装。"));

        // Removing the mod must bring back the original spec object, the two original wings and 2
        // bays.
        Refit.apply(ship.getVariant(), new JSONObject("{\"remove\": [\"star_dock_cargo_to_hangar\"]}"));
        listing("m_carrier");
        Ship after = fleet.get("m_carrier").ship();
        assertSame(original, after.getVariant().getHullSpec());
        assertEquals(List.of("sd_talon_wing", "sd_broadsword_wing"),
                after.getVariant().getWings().stream().filter(w -> !w.isEmpty()).toList());
        assertEquals(2, after.getNumFighterBays());
        // 说的机库数是挂着舰载机的机库，不是机型数
        Refit.apply(after.getVariant(), new JSONObject("{\"add\": [\"star_dock_cargo_to_hangar\"],"
                + " \"wings\": [\"sd_talon_wing\", \"sd_talon_wing\"]}"));
        assertTrue(listing("m_carrier").stream().anyMatch(l -> l.contains("本舰挂着舰载机的机库 2 个，它们上面共有 1 种舰载机")));
    }

    @Test
    void aKeyKeptByTheNewLayoutStaysRegistered() {
        var v = fleet.get("m_tender").getVariant();
        // The three keys are created and registered up front through `ensure`.
        String kept = VirtualWingSpecs.ensure("sd_talon_wing", 2, true).getId();
        String dropped = VirtualWingSpecs.ensure("sd_broadsword_wing", 2, true).getId();
        String added = VirtualWingSpecs.ensure("sd_warthog_wing", 2, true).getId();
        BuiltInDecks.install(v, List.of(kept, dropped));
        // Installing a second layout keeps the key the two layouts share, unregisters the key only
        // the old one used, and stores the new order.
        BuiltInDecks.install(v, List.of(kept, added));
        assertNotNull(wing(kept));
        assertNull(wing(dropped));
        assertEquals(List.of(kept, added), v.getHullSpec().getBuiltInWings());
    }

    @Test
    void convertedHangar2AddsABayAndAsSModMovesTheDpIncrease() {
        listing("m_tender");
        MutableShipStatsAPI stats = fleet.get("m_tender").ship().getMutableStats();
        // `m_tender` comes out of loading with 2 bays and the DP cost already moved.
        assertEquals(2, stats.getNumFighterBays().getModifiedInt());
        // 阔剑 10 OP ⇒ 替身规则 +2 DP，改记到补给（8 → 10）与每次部署的 CR（×(1 + 2/8)）
        assertEquals(10f, stats.getSuppliesToRecover().getModifiedValue());
        assertEquals(1.25f, stats.getCRPerDeploymentPercent().getMult(), 0.001f);
        // Removing and re-adding the mod through plain `add` leaves supplies at 8, the value
        // before the DP increase is moved.
        MutableShipStatsAPI plain = refit("m_tender",
                "{\"remove\": [\"star_dock_converted_hangar_2\"], \"add\": [\"star_dock_converted_hangar_2\"]}")
                .getMutableStats();
        assertEquals(8f, plain.getSuppliesToRecover().getModifiedValue());
        // `m_carrier` without the hangar fit but with this mod has 3 bays: its 2 base bays plus 1.
        assertEquals(3, refit("m_carrier", "{\"remove\": [\"star_dock_cargo_to_hangar\"],"
                + " \"add\": [\"star_dock_converted_hangar_2\"]}").getNumFighterBays());
        assertTrue(listing("m_frigate").contains("applicable star_dock_converted_hangar_2: no — "
                + "护卫舰没有足够的空间容纳这个机库；“机库改装”也不能装在护卫舰上。"));
        assertTrue(listing("m_ammo").contains("applicable star_dock_converted_hangar_2: no — "
                + "本舰没有基础机库，也没有安装“机库改装”；本船插只对这两类舰船生效。"));
    }

    @Test
    void listingShowsReserveHangarReasonsAndSuperBurstTexts() {
        assertTrue(listing("m_frigate").contains("applicable star_dock_reserve_hangar: no — "
                + "护卫舰没有足够的空间容纳这个后备机库；“机库改装”也不能装在护卫舰上。"));
        assertTrue(listing("m_ammo").contains("applicable star_dock_reserve_hangar: no — "
                + "本舰没有机库；本船插不新增机库，只对已有机库（含船体内置机库）的舰船生效。"));
        assertTrue(listing("m_fighter").contains("applicable star_dock_super_maneuver: no — 战机无法安装本船插。"));
        List<String> idle = listing("m_idle");
        assertTrue(idle.stream().anyMatch(l -> l.startsWith("-- star_dock_super_maneuver 超能爆发: ")
                && l.contains("护卫舰 2800 / 驱逐舰 5600 / 巡洋舰 12800 / 主力舰 30400")));
        // As an S-mod, the damage needed to charge goes up by 25%, matching the 2800 → 3500 quota
        // in the combat test.
        assertTrue(idle.contains("S 插时充能所需伤害 +25%。"));
    }
}
