/*
 * Enforces the player-only rule on live campaign objects: apply walks every faction and every
 * fleet in every location of the sector, stripping this plugin's hull mod ids from faction hull
 * mod lists and from non-player ship variants. scrubFaction and scrubFleet return their counts to
 * apply, scrubFleet hands each member's variant to scrubVariant, and the id matching itself lives
 * in NpcGuardMath. No state is kept between calls, so apply can run again at any time; a pass over
 * data that has nothing left to remove logs nothing.
 */
package com.melvarix.stardock.npcguard;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.FleetDataAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.melvarix.stardock.cargohangar.BuiltInDecks;
import com.melvarix.stardock.support.HullmodLog;

import org.apache.log4j.Logger;

/**
 * 编排：把「仅玩家可用」护栏落到仿真对象上——清理全部派系的 hullmod 名单，
 * 以及全部地点里非玩家舰队成员变体上的本插件项目。
 */
public final class PlayerOnlyGuard {

    public static final String LOG_TAG = "[star_dock_hullmods]";

    private PlayerOnlyGuard() {}

    /**
     * 从派系的 knownHullMods 与 priorityHullMods 中摘除本插件项目。返回本派系实际摘除条数。
     */
    public static int scrubFaction(FactionAPI faction) {
        if (faction == null) return 0;
        int n = 0;
        // Each list goes through NpcGuardMath.scrub, which removes matches through the list's own
        // iterator; an id present in both lists adds 2 to n.
        n += NpcGuardMath.scrub(faction.getKnownHullMods());
        n += NpcGuardMath.scrub(faction.getPriorityHullMods());
        return n;
    }

    /**
     * 摘除 {@code fleet} 里所有成员变体的本插件项目，返回摘除处数。玩家舰队整支跳过。
     */
    public static int scrubFleet(CampaignFleetAPI fleet) {
        if (fleet == null) return 0;
        if (fleet.isPlayerFleet()) return 0;
        FleetDataAPI data = fleet.getFleetData();
        if (data == null) return 0;
        int n = 0;
        // Null members are skipped; n sums removals across all members, so two ships that each
        // lose one mod return 2.
        for (FleetMemberAPI m : data.getMembersListCopy()) {
            if (m == null) continue;
            n += scrubVariant(m.getVariant());
        }
        return n;
    }

    /** 摘除单个变体上 {@link NpcGuardMath#OUR_HULLMOD_IDS} 中的项目，并交给 {@link BuiltInDecks#remove} 处理。返回摘除条数。 */
    public static int scrubVariant(ShipVariantAPI v) {
        if (v == null) return 0;
        int n = 0;
        for (String id : NpcGuardMath.OUR_HULLMOD_IDS) {
            if (v.hasHullMod(id)) {
                v.removeMod(id);
                n++;
            }
        }
        // Called for every non-null variant, even when none of our ids were found; whatever it
        // does is not counted in n.
        BuiltInDecks.remove(v);
        return n;
    }

    /** 跑一遍护栏并记日志；phase 仅用于日志区分，逻辑完全相同。 */
    public static void apply(String phase) {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;

        int factions = 0;
        int factionMods = 0;
        // factions counts only factions that lost at least one entry, while factionMods sums the
        // entries themselves.
        for (FactionAPI f : sector.getAllFactions()) {
            int n = scrubFaction(f);
            if (n > 0) {
                factions++;
                factionMods += n;
            }
        }

        int fleets = 0;
        int variants = 0;
        int variantMods = 0;
        for (LocationAPI loc : sector.getAllLocations()) {
            if (loc == null) continue;
            for (CampaignFleetAPI f : loc.getFleets()) {
                // Player fleets are skipped here as well as inside scrubFleet, so fleets counts
                // only the non-player fleets that were actually scanned.
                if (f == null || f.isPlayerFleet()) continue;
                fleets++;
                int n = scrubFleet(f);
                if (n > 0) {
                    variants++;
                    variantMods += n;
                }
            }
        }

        // Logs only when something was removed, so a pass over data with nothing to remove stays
        // silent.
        if (factionMods > 0 || variantMods > 0) {
            log().info(LOG_TAG + " 仅玩家可用（" + phase + "）：派系清单摘除 "
                    + factionMods + " 项（" + factions + " 个派系）；"
                    + "非玩家舰船装配摘除 " + variantMods + " 处（" + variants + " 艘船，"
                    + "扫过 " + fleets + " 支非玩家舰队）");
        }
    }

    private static Logger log() {
        return HullmodLog.of(PlayerOnlyGuard.class);
    }
}
