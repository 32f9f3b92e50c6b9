/*
 * Removes generated wing ids from every faction's known and priority fighter lists: all of them
 * before a save, or a single id before it is reclaimed. An id counts as generated only when
 * VirtualWingSpecs accepts it and it rebuilds exactly from its source and fighter count.
 * Per-faction failures are logged, and the first one is rethrown with the rest suppressed, but
 * only after every faction has been tried.
 */
package com.melvarix.stardock.cargohangar;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorAPI;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps temporary wing definitions from becoming permanent faction save state.
 * Normal wing definitions (including vanilla wings) are left untouched.
 */
public final class FactionWingCleanup {

    private FactionWingCleanup() {}

    /**
     * A null id makes clean scan each faction for generated ids.
     */
    public static void beforeGameSave() { clean(null); }

    /** Removes a temporary wing from every faction before it is reclaimed.
     *  Returns false if cleanup failed, so the caller keeps the definition. */
    public static boolean beforeReclaim(String wingId) {
        if (!isTemporaryWing(wingId)) return true;   // non-temporary ids are untouched
        try {
            clean(wingId);
            return true;
        } catch (RuntimeException e) {
            Global.getLogger(FactionWingCleanup.class)
                    .warn("[star_dock_hullmods] Keeping temporary wing definition because faction cleanup failed: "
                            + wingId, e);
            return false;
        }
    }

    private static boolean isTemporaryWing(String wingId) {
        if (!VirtualWingSpecs.isOurKey(wingId)) return false;
        String source = VirtualWingSpecs.sourceOfKey(wingId);
        int fightersOfKey = VirtualWingSpecs.fightersOfKey(wingId);
        // Example: source X with 2 fighters must equal "star_dock_vk_X_2_wing" exactly; any other
        // form is left alone.
        return source != null && !source.isEmpty() && fightersOfKey > 0
                && wingId.equals("star_dock_vk_" + source + "_" + fightersOfKey + "_wing");
    }

    private static void clean(String wingId) {
        SectorAPI sector = Global.getSector();
        // With no sector loaded there is nothing to clean, and this counts as success.
        if (sector == null) return;
        RuntimeException e = null;
        for (FactionAPI faction : sector.getAllFactions()) {
            try {
                if (wingId != null) {
                    remove(faction, wingId);
                    continue;
                }
                // Iterates a copy, so removals do not alter the collection being walked; priority
                // ids merge in without duplicates.
                Set<String> set = new LinkedHashSet<String>(faction.getKnownFighters());
                set.addAll(faction.getPriorityFighters());
                for (String tempWingId : set) {
                    if (isTemporaryWing(tempWingId)) remove(faction, tempWingId);
                }
            } catch (RuntimeException failure) {
                Global.getLogger(FactionWingCleanup.class).warn(
                        "[star_dock_hullmods] Failed to clean temporary faction fighter references", failure);
                if (e == null) e = failure;
                else if (e != failure) e.addSuppressed(failure);
            }
        }
        if (e != null) throw e;
    }

    private static void remove(FactionAPI faction, String wingId) {
        if (!faction.getKnownFighters().contains(wingId) && !faction.getPriorityFighters().contains(wingId)) {
            return;
        }
        faction.removeKnownFighter(wingId);
        faction.removePriorityFighter(wingId);
        // A reference still present after removal throws, and clean records that as this faction's
        // failure.
        if (faction.getKnownFighters().contains(wingId) || faction.getPriorityFighters().contains(wingId)) {
            throw new IllegalStateException("Temporary fighter reference remains after removal: " + wingId);
        }
    }
}
