/*
 * Holds the outcome of one cargo-to-hangar plan. It keeps per-deck WingPlan entries, where added
 * ones are built-in decks and the rest are player wings, plus per-type ids and placed fighter
 * counts in matching order. The constructor derives the deck counts once from the wings list. The
 * query methods rescan that list on each call, matching built-in decks to a type by exact id or
 * through VirtualWingSpecs.isOurs.
 */
package com.melvarix.stardock.cargohangar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CargoToHangarPlan {

    public final float baseCargo;
    public final float cargoPerType;
    public final List<WingPlan> wings;

    public final List<String> typeIds;
    public final List<Integer> typeCounts;

    public final int deckCount;
    public final int totalDeckCount;

    /**
     * Counts decks skipped because their wing had no supported role; the value is stored as passed
     * in.
     */
    public final int unsupportedRoleDecks;

    public CargoToHangarPlan(float baseCargo, float cargoPerType,
                             int hullBays,
                             List<WingPlan> wings,
                             List<String> typeIds,
                             List<Integer> typeCounts,
                             int unsupportedRoleDecks) {
        if (wings == null) wings = Collections.emptyList();
        this.baseCargo = baseCargo;
        this.cargoPerType = cargoPerType;
        this.wings = wings;
        this.typeIds = typeIds != null ? typeIds : Collections.emptyList();
        this.typeCounts = typeCounts != null ? typeCounts : Collections.emptyList();
        this.unsupportedRoleDecks = unsupportedRoleDecks;

        int players = 0;
        for (WingPlan w : wings) {
            if (w == null) continue;
            if (w.added) continue;
            players++;
        }
        this.deckCount = players;
        // Hull bays (negatives count as 0) plus built-in decks, but never fewer than the wing
        // entries: 3 bays and 2 built-ins over 4 entries give 5.
        this.totalDeckCount = Math.max(Math.max(0, hullBays) + builtInDeckCount(), wings.size());
    }

    public static CargoToHangarPlan empty(float baseCargo, float cargoPerType, int hullBays,
                                           int unsupportedRoleDecks) {
        return new CargoToHangarPlan(baseCargo, cargoPerType, hullBays,
                new ArrayList<WingPlan>(), null, null, unsupportedRoleDecks);
    }

    public int builtInDeckCount() {
        int n = 0;
        for (WingPlan w : wings) {
            if (w != null && w.added) n++;
        }
        return n;
    }

    public int typeCount() {
        return typeIds.size();
    }

    /**
     * Returns the fighters actually placed for that type; an out-of-range index or a null entry
     * gives 0.
     */
    public int addedFightersOf(int typeIndex) {
        if (typeIndex < 0 || typeIndex >= typeCounts.size()) return 0;
        Integer v = typeCounts.get(typeIndex);
        return v != null ? v.intValue() : 0;
    }

    public int builtInDecksOf(int typeIndex) {
        if (typeIndex < 0 || typeIndex >= typeIds.size()) return 0;
        String id = typeIds.get(typeIndex);
        if (id == null) return 0;
        int n = 0;
        for (WingPlan w : wings) {
            if (w == null || !w.added) continue;
            if (isSameType(id, w.wingId)) n++;
        }
        return n;
    }

    /**
     * Joins each matching built-in deck's base count with '+', in list order.
     */
    public String breakDownOf(int typeIndex) {
        if (typeIndex < 0 || typeIndex >= typeIds.size()) return "";
        String id = typeIds.get(typeIndex);
        if (id == null) return "";
        StringBuilder sb = new StringBuilder();
        for (WingPlan w : wings) {
            if (w == null || !w.added) continue;
            if (!isSameType(id, w.wingId)) continue;
            if (sb.length() > 0) sb.append('+');
            sb.append(w.base);
        }
        return sb.toString();
    }

    private static boolean isSameType(String typeId, String wingId) {
        if (wingId == null) return false;
        if (typeId.equals(wingId)) return true;
        return VirtualWingSpecs.isOurs(wingId, typeId);
    }

    /**
     * Searches player wings with the exact id first and only then any entry with it, so a player
     * wing wins over a built-in deck that shares the id. The result is that entry's
     * opPerFighter(), not the wing's total cost.
     */
    public float opCostOfType(int typeIndex) {
        if (typeIndex < 0 || typeIndex >= typeIds.size()) return 0f;
        String id = typeIds.get(typeIndex);
        if (id == null) return 0f;
        for (WingPlan w : wings) {
            if (w == null || w.added) continue;
            if (id.equals(w.wingId)) return w.opPerFighter();
        }
        for (WingPlan w : wings) {
            if (w == null) continue;
            if (id.equals(w.wingId)) return w.opPerFighter();
        }
        return 0f;
    }

    /**
     * Sums in a long so that many large extras cannot overflow before the clamp.
     */
    public int totalExtra() {
        long n = 0;
        for (WingPlan w : wings)
            if (w != null) n += w.extra;
        return CargoToHangarMath.clampToInt(n);
    }

    public int unsupportedRoleCount() {
        return unsupportedRoleDecks;
    }
}
