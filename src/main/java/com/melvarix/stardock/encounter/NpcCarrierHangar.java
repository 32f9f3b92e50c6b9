/*
 * Temporarily fits members of non-player fleets with the cargo-to-hangar hullmod by replacing each
 * eligible member's variant with a clone that carries the mod. It records the member id and owner
 * fleet in a shared static map, guarded by synchronizing on the map itself. installOnFleet wraps
 * each member in factsOf and sends it to classify, and only the INSTALL outcome changes a ship.
 * Each cleanup entry point gathers candidate fleets: battle sides, a single fleet, or the whole
 * sector plus recorded owners. The player fleet is always added, and cleanupFleets then strips the
 * mods and prunes records that resolvedRecord accepts.
 */
package com.melvarix.stardock.encounter;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.FleetDataAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.melvarix.stardock.cargohangar.BuiltInDecks;
import com.melvarix.stardock.cargohangar.CargoToHangarPlanner;
import com.melvarix.stardock.cargohangar.CargoToHangarRules;
import com.melvarix.stardock.npcguard.PlayerOnlyGuard;
import com.melvarix.stardock.support.HullmodLog;
import com.melvarix.stardock.support.ShipReaders;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 货舱改机库 · NPC 舰队加装
 *
 * <p>为非玩家舰队里满足条件的成员临时加装「货舱改机库」（换成加了该 hullmod 的 variant 副本），
 * 并记录每个被改的 member id；之后按记录与实际舰队扫描把这些临时加装摘除。</p>
 */
public final class NpcCarrierHangar {

    /** 临时加装记录：member id -> 所属舰队（结束时据此撤销）。 */
    private static final Map<String, CampaignFleetAPI> TEMP_MEMBERS =
            new LinkedHashMap<String, CampaignFleetAPI>();

    /** 一艘成员船的判定结局。 */
    enum Outcome {
        ALREADY,
        /**
         * Counted under the blocked tally in installOnFleet, not in a counter of its own.
         */
        CLONE_STRAY,
        NO_HANGAR,
        NO_WINGS,
        MOCI_EXCLUDED,
        BLOCKED,
        INSTALL
    }

    /**
     * 一艘 NPC 船的「加不加机库」判定的全部事实。把每条事实摊成 Boolean，
     * {@link #classify} 才能脱离运行态被直接单测。
     */
    interface Facts {
        boolean installed();
        boolean ourClone();
        boolean canHost();
        boolean hasWings();
        boolean mociExcluded();
        boolean blocked();
    }

    /**
     * 判定一艘成员船该落到哪条结局。跳过类一律先于 {@link Outcome#INSTALL}。
     */
    static Outcome classify(Facts f) {
        // Checks run in order and the first match wins, so a variant that is both installed and
        // our clone reports ALREADY, not CLONE_STRAY.
        if (f.installed()) return Outcome.ALREADY;
        if (f.ourClone()) return Outcome.CLONE_STRAY;
        if (!f.canHost()) return Outcome.NO_HANGAR;
        if (!f.hasWings()) return Outcome.NO_WINGS;
        if (f.mociExcluded()) return Outcome.MOCI_EXCLUDED;
        if (f.blocked()) return Outcome.BLOCKED;
        return Outcome.INSTALL;
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private NpcCarrierHangar() {
    }

    /**
     * 为一支 NPC 舰队里满足条件的成员加装货舱改机库。
     *
     * <p>玩家舰队、玩家阵营舰队早返；舰载机联队与空间站跳过。</p>
     *
     * @return 本次实际加装的成员数
     */
    public static int installOnFleet(CampaignFleetAPI fleet) {
        // If the faction cannot be read, the fleet is still processed rather than skipped.
        if (fleet == null || fleet.isPlayerFleet()) return 0;
        try {
            FactionAPI fac = fleet.getFaction();
            if (fac != null && fac.isPlayerFaction()) return 0;
        } catch (Throwable t) {
            // 读不到阵营时照常处理
        }
        FleetDataAPI data;
        try {
            data = fleet.getFleetData();
        } catch (Throwable t) {
            return 0;
        }
        if (data == null) return 0;

        List<FleetMemberAPI> members;
        try {
            members = data.getMembersListCopy();
        } catch (Throwable t) {
            return 0;
        }
        if (members == null || members.isEmpty()) return 0;

        // Only installed feeds the return value; the other counters exist for the summary log
        // line.
        int installed = 0, eligible = 0, already = 0, noHangar = 0, noWings = 0, moci = 0, blocked = 0, failed = 0;
        for (FleetMemberAPI m : members) {
            if (m == null) continue;
            try {
                if (m.isFighterWing() || m.isStation()) continue;
            } catch (Throwable ignored) {
                continue;
            }
            ShipVariantAPI variant;
            try {
                variant = m.getVariant();
            } catch (Throwable t) {
                continue;
            }
            if (variant == null) continue;

            // Any outcome other than INSTALL skips the ship, so eligible counts only ships that
            // reach the clone step.
            switch (classify(factsOf(variant))) {
                case ALREADY:    already++; continue;
                case CLONE_STRAY: blocked++; continue; // 已是我们的副本：不再叠加，计入互斥
                case NO_HANGAR:  noHangar++; continue;
                case NO_WINGS:   noWings++; continue;
                case MOCI_EXCLUDED: moci++; continue;
                case BLOCKED:    blocked++; continue;
                default: break; // INSTALL
            }
            eligible++;
            try {
                // The mod is added to the clone, and the clone is then set on the member; a null
                // clone is counted as failed with no log line.
                ShipVariantAPI clone = variant.clone();
                if (clone == null) {
                    failed++;
                    continue;
                }
                clone.addMod("star_dock_cargo_to_hangar");
                m.setVariant(clone, false, true);
                synchronized (TEMP_MEMBERS) {
                    // Keyed by member id, so a second install for the same id replaces the stored
                    // owner fleet rather than adding an entry.
                    TEMP_MEMBERS.put(m.getId(), fleet);
                }
                installed++;
            } catch (Throwable t) {
                failed++;
                log().warn("货舱改机库：NPC 舰队加装失败（" + ShipReaders.shipLabelOf(variant) + "）—— 该舰按未装处理", t);
            }
        }
        // Fleets where every ship was skipped produce no log output.
        if (installed > 0) {
            log().info("舰队相遇：" + fleetLabel(fleet) + " 有可用机库的舰 " + eligible
                    + " 艘，加装货舱改机库 " + installed + " 艘（跳过：已装 " + already
                    + "，没有可用机库 " + noHangar + "，没有挂舰载机 " + noWings
                    + "，Moci 舰 " + moci + "，互斥 " + blocked
                    + (failed > 0 ? "，失败 " + failed : "") + "）");
        }
        return installed;
    }

    /** 是否有未撤销的临时加装记录。 */
    public static boolean hasTemporaryInstalls() {
        synchronized (TEMP_MEMBERS) {
            return !TEMP_MEMBERS.isEmpty();
        }
    }

    /** 按 battle 的参战双方（含快照）与玩家舰队清理。 */
    public static int cleanupBattle(BattleAPI battle, String when) {
        if (battle == null) return 0;
        // The set removes fleets that appear both in the live sides and in the snapshot, and keeps
        // insertion order.
        Set<CampaignFleetAPI> fleets = new LinkedHashSet<CampaignFleetAPI>();
        addAll(fleets, battle.getBothSides());
        addAll(fleets, battle.getSnapshotBothSides());
        addPlayerFleet(fleets);
        // Passing false means fleets still in this battle are cleaned anyway; there is no early
        // return on an empty record map here, so installed hangars on NPC ships are stripped even
        // with no records.
        return cleanupFleets(fleets, false, when);
    }

    /** 相遇结束后扫描整个 sector 清理，仍在相遇/战斗中的舰队跳过。 */
    public static int cleanupAfterEncounter() {
        // Returning early when the map is empty avoids walking every location in the sector.
        if (!hasTemporaryInstalls()) return 0;
        return cleanupSector(true, "相遇结束未交战");
    }

    /**
     * Same sector-wide pass as cleanupAfterEncounter, but with a caller-supplied phase label for
     * the log.
     */
    public static int cleanupTemporary(String when) {
        if (!hasTemporaryInstalls()) return 0;
        return cleanupSector(true, when);
    }

    public static int cleanupFleet(CampaignFleetAPI fleet, String when) {
        // The player fleet is added so that a record whose member is not found can still be
        // resolved by resolvedRecord.
        if (fleet == null || !hasTemporaryInstalls()) return 0;
        Set<CampaignFleetAPI> fleets = new LinkedHashSet<CampaignFleetAPI>();
        fleets.add(fleet);
        addPlayerFleet(fleets);
        return cleanupFleets(fleets, false, when);
    }

    private static int cleanupSector(boolean skipActiveEncounter, String when) {
        SectorAPI sector = Global.getSector();
        if (sector == null) return 0;
        Set<CampaignFleetAPI> fleets = new LinkedHashSet<CampaignFleetAPI>();
        // Recorded owner fleets are added first, so they are scanned even if no location's fleet
        // list contains them.
        synchronized (TEMP_MEMBERS) {
            for (CampaignFleetAPI f : TEMP_MEMBERS.values()) {
                if (f != null) fleets.add(f);
            }
        }
        for (LocationAPI loc : sector.getAllLocations()) {
            if (loc == null) continue;
            for (CampaignFleetAPI f : loc.getFleets()) {
                if (f != null) fleets.add(f);
            }
        }
        addPlayerFleet(fleets);
        return cleanupFleets(fleets, skipActiveEncounter, when);
    }

    private static void addAll(Set<CampaignFleetAPI> out, List<CampaignFleetAPI> fleets) {
        if (fleets == null) return;
        for (CampaignFleetAPI f : fleets) {
            if (f != null) out.add(f);
        }
    }

    private static void addPlayerFleet(Set<CampaignFleetAPI> out) {
        SectorAPI sector = Global.getSector();
        if (sector != null && sector.getPlayerFleet() != null) out.add(sector.getPlayerFleet());
    }

    /** 摘掉候选舰队里属于「临时加装」的机库，并为已了结的记录销账；返回摘除的成员数。 */
    private static int cleanupFleets(Set<CampaignFleetAPI> fleets, boolean skipActiveEncounter, String when) {
        // recordsBefore is read only for the log; it is a snapshot, since other threads could
        // change the map between blocks.
        int removed = 0, fleetCount = 0, skippedInEncounter = 0, recordsBefore = 0;
        boolean playerFleetScanned = false;
        synchronized (TEMP_MEMBERS) {
            recordsBefore = TEMP_MEMBERS.size();
        }
        Set<String> seenMemberIds = new LinkedHashSet<String>();
        Set<CampaignFleetAPI> scannedFleets = new LinkedHashSet<CampaignFleetAPI>();
        for (CampaignFleetAPI fleet : fleets) {
            if (fleet == null) continue;
            // A skipped fleet is never added to scannedFleets, so its records cannot be pruned
            // through the owner-scanned rule this round.
            if (skipActiveEncounter && stillInEncounter(fleet)) {
                skippedInEncounter++;
                continue;
            }
            boolean isPlayerFleet;
            FleetDataAPI data;
            List<FleetMemberAPI> members;
            try {
                isPlayerFleet = fleet.isPlayerFleet();
                data = fleet.getFleetData();
                members = data == null ? null : data.getMembersListCopy();
            } catch (Throwable t) {
                continue;
            }
            if (members == null) continue;
            fleetCount++;
            scannedFleets.add(fleet);
            if (isPlayerFleet) playerFleetScanned = true;
            for (FleetMemberAPI m : members) {
                if (m == null) continue;
                String memberId;
                boolean wasTemporaryRecord;
                boolean hasInstalledHangar;
                boolean isOurClone;
                try {
                    memberId = m.getId();
                    synchronized (TEMP_MEMBERS) {
                        wasTemporaryRecord = TEMP_MEMBERS.containsKey(memberId);
                    }
                    hasInstalledHangar = CargoToHangarRules.isInstalled(m.getVariant());
                    isOurClone = BuiltInDecks.isOurs(m.getVariant());
                } catch (Throwable t) {
                    continue;
                }
                seenMemberIds.add(memberId);
                // 不在记录里的：玩家舰一律不动，NPC 舰只在挂着机库时才摘
                if (!wasTemporaryRecord && (isPlayerFleet || !hasInstalledHangar)) continue;
                try {
                    ShipVariantAPI variant = m.getVariant();
                    // The returned count is the number of removals reported by the guard; zero or
                    // less means it changed nothing.
                    int moduleRemovals = PlayerOnlyGuard.scrubVariant(variant);
                    // A recorded ship with nothing to undo is not counted as removed, but its id
                    // is already in seenMemberIds, so its record is still pruned.
                    if (moduleRemovals <= 0 && !hasInstalledHangar && !isOurClone) continue;
                    removed++;
                    // The scrubbed variant is set back on the member with the same flags used at
                    // install time.
                    m.setVariant(m.getVariant(), false, true);
                } catch (Throwable t) {
                    // The id was added to seenMemberIds before this try, so the record is pruned
                    // this round anyway; a later pass reaches the ship only through the
                    // installed-hangar check.
                    log().warn("货舱改机库：清理临时加装失败（member=" + m.getId() + "，阶段=" + when + "）—— 下一次再试", t);
                }
            }
        }
        int prunedRecords = 0;
        int remaining;
        synchronized (TEMP_MEMBERS) {
            Iterator<Map.Entry<String, CampaignFleetAPI>> it = TEMP_MEMBERS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, CampaignFleetAPI> e = it.next();
                CampaignFleetAPI owner = e.getValue();
                boolean seenThisRound = seenMemberIds.contains(e.getKey());
                boolean ownerScanned = owner == null || scannedFleets.contains(owner);
                // Example: the record for member X is owned by fleet F, and X was not seen. If F
                // and the player fleet were both scanned, it is pruned. If F was skipped as still
                // in an encounter, it is kept. A null owner counts as scanned.
                if (resolvedRecord(seenThisRound, ownerScanned, playerFleetScanned)) {
                    it.remove();
                    prunedRecords++;
                }
            }
            remaining = TEMP_MEMBERS.size();
        }
        if (removed > 0 || prunedRecords > 0) {
            log().info("货舱改机库：清理 NPC 临时加装（" + when + "）—— 摘除 " + removed
                    + " 艘（扫过舰队 " + fleetCount + " 支，跳过相遇/战斗中的 " + skippedInEncounter
                    + " 支；加装记录 " + recordsBefore + " 条，本轮销账 " + prunedRecords + " 条，残留 "
                    + remaining + " 条）");
        }
        return removed;
    }

    /**
     * 决断一条临时加装记录能否销账：本轮扫到过该成员即可销账；没扫到时，
     * 只有所属舰队与玩家舰队都被扫过才销账。
     */
    static boolean resolvedRecord(boolean seenThisRound, boolean ownerScanned, boolean playerFleetScanned) {
        // Example: (false, true, false) gives false, because a member that might have moved to the
        // player fleet has not been ruled out.
        return seenThisRound || (ownerScanned && playerFleetScanned);
    }

    /** 该舰队是否仍在相遇/战斗交互中（读不到时按仍在处理）。 */
    static boolean stillInEncounter(CampaignFleetAPI f) {
        // A null fleet counts as not in an encounter, so it is not skipped for that reason.
        if (f == null) return false;
        boolean hasBattle;
        boolean battleDone;
        try {
            BattleAPI b = f.getBattle();
            hasBattle = b != null;
            battleDone = hasBattle && b.isDone();
        } catch (Throwable t) {
            // Treating a failed read as still engaged makes the caller skip this fleet and keep
            // its records for a later pass.
            return true; // 读不到 -> 保守：别贸然动
        }
        boolean battleActive = battleBlocksCleanup(hasBattle, battleDone);
        // The dialog is looked up only when no live battle already decides the answer.
        InteractionDialogAPI dialog = battleActive ? null : currentDialog();
        return encounterNotOver(battleActive, dialog != null && dialogTargetsFleet(dialog, f));
    }

    /** 未结束的 battle 挡住清理。 */
    static boolean battleBlocksCleanup(boolean hasBattle, boolean battleDone) {
        // A fleet with no battle, or with a finished one, does not block cleanup.
        return hasBattle && !battleDone;
    }

    /** 战斗未结束或当前对话正对着该舰队，任一成立即视为相遇未结束。 */
    static boolean encounterNotOver(boolean battleActive, boolean dialogAtFleet) {
        return battleActive || dialogAtFleet;
    }

    /** 取当前交互对话；没有显示对话或读不到时返回 null。 */
    private static InteractionDialogAPI currentDialog() {
        try {
            SectorAPI sector = Global.getSector();
            CampaignUIAPI ui = sector == null ? null : sector.getCampaignUI();
            // A UI that exists but is not showing a dialog gives null, so no dialog counts as
            // targeting the fleet.
            if (ui == null || !ui.isShowingDialog()) return null;
            return ui.getCurrentInteractionDialog();
        } catch (Throwable t) {
            return null;
        }
    }

    /** 对话目标是否就是该舰队（同一对象或同 id）。 */
    private static boolean dialogTargetsFleet(InteractionDialogAPI dialog, CampaignFleetAPI fleet) {
        try {
            SectorEntityToken target = dialog.getInteractionTarget();
            if (target == null) return false;
            // Checks object identity first, then equal ids; a null target id never matches.
            if (target == fleet) return true;
            String targetId = target.getId();
            String fleetId = fleet.getId();
            return targetId != null && targetId.equals(fleetId);
        } catch (Throwable t) {
            return false;
        }
    }

    /** 一艘成员船的运行态事实摊成 {@link Facts}。 */
    private static Facts factsOf(final ShipVariantAPI variant) {
        // Each fact calls its reader only when classify asks for it, so facts after the first
        // matching check are never computed.
        return new Facts() {
            @Override public boolean installed() {
                return CargoToHangarRules.isInstalled(variant);
            }
            @Override public boolean ourClone() {
                return BuiltInDecks.isOurs(variant);
            }
            @Override public boolean canHost() {
                return NpcCarrierHangar.canHost(variant);
            }
            @Override public boolean hasWings() {
                return !CargoToHangarPlanner.deckWingIds(variant).isEmpty();
            }
            @Override public boolean mociExcluded() {
                return CargoToHangarRules.hasMociCargoCarrierDeck(variant);
            }
            @Override public boolean blocked() {
                return CargoToHangarRules.blockerForVariant(variant) != null;
            }
        };
    }

    /** 该船有可用机库：船体有机库位，或已有原版改机库。 */
    static boolean canHost(ShipVariantAPI v) {
        if (v == null) return false;
        try {
            // Example: a hull with zero bays still qualifies if it already carries the vanilla
            // converted hangar; a reader exception gives false.
            return CargoToHangarPlanner.hullBaysOf(v) > 0
                    || CargoToHangarRules.hasVanillaConvertedHangar(v);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Uses "?" for a missing or empty name, a missing faction, or any read failure.
     */
    private static String fleetLabel(CampaignFleetAPI f) {
        try {
            String name = f.getName();
            String fac = f.getFaction() != null ? f.getFaction().getId() : "?";
            return (name != null && !name.isEmpty() ? name : "?") + " / " + fac;
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * The logger is obtained again on every call instead of being cached in a field.
     */
    private static Logger log() {
        return HullmodLog.of(NpcCarrierHangar.class);
    }
}
