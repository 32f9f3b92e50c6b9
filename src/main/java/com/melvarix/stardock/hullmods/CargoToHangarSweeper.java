/*
 * An every-frame script that never finishes and also runs while paused, throttled by wall-clock
 * time to one sweep per half second. The first sweep gathers variants from the player fleet, from
 * fleets in every location and from mothballed ships in every submarket, and hands them to
 * VirtualWingSpecs to revive wing keys. Every sweep then reclaims stale built-in decks,
 * re-registers wing keys that have users but no spec in the settings registry, and clears
 * temporary hangars left by NPC encounters. An exception ends only the current sweep; the next one
 * tries again.
 */
package com.melvarix.stardock.hullmods;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetDataAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.melvarix.stardock.cargohangar.BuiltInDecks;
import com.melvarix.stardock.cargohangar.VirtualWingSpecs;
import com.melvarix.stardock.encounter.NpcCarrierHangar;
import com.melvarix.stardock.support.HullmodLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 货舱改机库兜底脚本（约每 0.5 秒一次，暂停时也跑）：
 *   载入后首次运行：按全部舰船 variant 复原联队键；
 *   之后每次：收回残留内置机库、补注册注册表里查不到的联队键、清理 NPC 遭遇的临时机库。
 */
public class CargoToHangarSweeper implements EveryFrameScript {

    /** 清扫间隔（秒）。 */
    private static final float SWEEP_INTERVAL = 0.5f;
    /** 清扫间隔（纳秒）。 */
    private static final long SWEEP_INTERVAL_NANOS = 500_000_000L;
    /** 上次清扫时刻。 */
    private long lastSweepNanos = 0L;
    /** 载入后的一次性复原是否已跑。 */
    private boolean revivedAtLoad = false;

    /** 永不结束。 */
    @Override public boolean isDone() { return false; }
    @Override public boolean runWhilePaused() { return true; }

    @Override
    public void advance(float amount) {
        try {
            // 节流
            long now = System.nanoTime();
            // A lastSweepNanos of 0 marks "never swept", so the first call always runs; later
            // calls within 500,000,000 ns of the last sweep return. Timing uses System.nanoTime
            // rather than amount, so the interval holds whether or not game time advances.
            if (lastSweepNanos != 0L && now - lastSweepNanos < SWEEP_INTERVAL_NANOS) return;
            lastSweepNanos = now;

            // 载入后首次运行时复原一次联队键
            if (!revivedAtLoad) {
                // The flag is set before revival runs, so a throw inside reviveKeysAtLoad is not
                // retried on later sweeps.
                revivedAtLoad = true;
                reviveKeysAtLoad();
            }

            // These three run in order. A throw in one skips the rest until the next sweep.
            BuiltInDecks.revertStaleInstalls();
            repairMissingKeys();
            cleanupNpcCarrierInstall();
        } catch (Throwable t) {
            HullmodLog.of(CargoToHangarSweeper.class).warn("货舱改机库：兜底清扫失败（下一次再试）", t);
        }
    }

    /** 收集玩家舰队、各星系舰队和各市场封存舰船的 variant，交给 VirtualWingSpecs 复原。 */
    private static void reviveKeysAtLoad() {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;
        List<ShipVariantAPI> variants = new ArrayList<>();
        addFleetVariants(variants, sector.getPlayerFleet());

        List<LocationAPI> locations = sector.getAllLocations();
        if (locations != null) {
            for (LocationAPI location : locations) {
                if (location == null) continue;
                List<CampaignFleetAPI> fleets = location.getFleets();
                if (fleets == null) continue;
                for (CampaignFleetAPI fleet : fleets) {
                    addFleetVariants(variants, fleet);
                }
            }
        }

        if (sector.getEconomy() != null) {
            // Markets and their submarkets are walked with null entries skipped at each level.
            List<MarketAPI> markets = sector.getEconomy().getMarketsCopy();
            if (markets != null) {
                for (MarketAPI market : markets) {
                    if (market == null) continue;
                    List<SubmarketAPI> subs = market.getSubmarketsCopy();
                    if (subs == null) continue;
                    for (SubmarketAPI sub : subs) {
                        if (sub != null && sub.getCargo() != null) {
                            // Only mothballed ships in each submarket's cargo are gathered.
                            addStoredVariants(variants, sub.getCargo().getMothballedShips());
                        }
                    }
                }
            }
        }
        VirtualWingSpecs.reviveFromVariants(variants);
    }

    private static void addFleetVariants(List<ShipVariantAPI> out, CampaignFleetAPI fleet) {
        if (fleet == null) return;
        // Fleets and stored ships both expose FleetDataAPI, so one helper reads both.
        addStoredVariants(out, fleet.getFleetData());
    }

    private static void addStoredVariants(List<ShipVariantAPI> out, FleetDataAPI data) {
        if (data == null) return;
        List<FleetMemberAPI> members = data.getMembersListCopy();
        if (members == null) return;
        for (FleetMemberAPI member : members) {
            // Null members and members without a variant are skipped.
            if (member != null && member.getVariant() != null) {
                out.add(member.getVariant());
            }
        }
    }

    /** 有 NPC 遭遇留下的临时内置机库时收回。 */
    private static void cleanupNpcCarrierInstall() {
        // The cleanup call is made only when temporary installs exist.
        if (!NpcCarrierHangar.hasTemporaryInstalls()) return;
        NpcCarrierHangar.cleanupAfterEncounter();
    }

    /** 注册表里查不到的联队键按原键重新注册。 */
    private static void repairMissingKeys() {
        // Each key gets its own try, so one failing key does not stop the rest from being checked.
        for (Map.Entry<String, Set<ShipVariantAPI>> e : VirtualWingSpecs.usersSnapshot().entrySet()) {
            String key = e.getKey();
            if (key == null) continue;
            try {
                // A key already present in the settings registry needs nothing.
                if (Global.getSettings().getFighterWingSpec(key) != null) continue;
                String source = VirtualWingSpecs.resolveSourceWing(VirtualWingSpecs.sourceOfKey(key));
                int num = VirtualWingSpecs.fightersOfKey(key);
                // Re-registration needs both a resolvable source wing and a positive fighter count
                // read from the key. Otherwise the key stays missing and is checked again on the
                // next sweep.
                if (source != null && num > 0) {
                    HullmodLog.of(CargoToHangarSweeper.class).info(
                            "货舱改机库：预定联队键在注册表里查不到（注册表被重载过？）⇒ 按原键重新注册 "
                            + key + "（源=" + source + "，" + num + " 架）");
                    VirtualWingSpecs.ensureUnder(key, source, num, true);
                }
            } catch (Throwable t) {
                HullmodLog.of(CargoToHangarSweeper.class).warn(
                        "货舱改机库：补键失败（键=" + key + "）", t);
            }
        }
    }
}
