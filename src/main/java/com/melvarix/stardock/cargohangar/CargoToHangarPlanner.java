/*
 * Builds a CargoToHangarPlan from a ship variant. planForInternal reads the player's deck wings
 * and keeps the distinct wing types that have fighters and a supported role. It splits base cargo
 * evenly across those types, turns each share into extra fighters, divides the added-deck cap
 * among types and fills each type's decks. Each type yields one player WingPlan, followed by one
 * built-in WingPlan per added deck, backed by a virtual wing spec when VirtualWingSpecs.ensure
 * supplies one. Game API failures are caught and treated as missing data.
 */
package com.melvarix.stardock.cargohangar;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.melvarix.stardock.support.ShipReaders;

import java.util.ArrayList;
import java.util.List;

public final class CargoToHangarPlanner {

    public static final String WING_KEY_PREFIX = "star_dock_vk_";

    /**
     * Keeps player-fitted wings only, since hull built-ins and virtual keys are removed by
     * playerWingsFrom; any failure gives an empty list.
     */
    public static List<String> deckWingIds(ShipVariantAPI variant) {
        if (variant == null) return new ArrayList<>();
        try {
            List<String> list = variant.getWings();
            return CargoToHangarMath.playerWingsFrom(list, BuiltInDecks.hullBuiltInWingCount(variant));
        } catch (Throwable ignored) {
            return new ArrayList<>();
        }
    }

    public static int hullBaysOf(ShipVariantAPI variant) {
        if (variant == null) return 0;
        try {
            ShipHullSpecAPI hull = variant.getHullSpec();
            if (hull == null) return 0;
            int n = hull.getFighterBays();
            return n > 0 ? n : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * A null spec throws inside the try and falls through to the fallback id, or to "?" when that
     * is also null.
     */
    public static String displayNameOf(FighterWingSpecAPI spec, String fallbackId) {
        try {
            String name = spec.getWingName();
            if (name != null && !name.isEmpty()) return name;
        } catch (Throwable ignored) {
        }
        return fallbackId != null ? fallbackId : "?";
    }

    /**
     * Roles are checked in this order and the first match wins. Null means no cost key, which
     * planForInternal counts as unsupported.
     */
    public static String opCostKeyOf(FighterWingSpecAPI spec) {
        if (spec == null) return null;
        try {
            if (spec.isBomber())       return "bomber_cost_mod";
            if (spec.isRegularFighter()) return "fighter_cost_mod";
            if (spec.isInterceptor())    return "interceptor_cost_mod";
            if (spec.isSupport())        return "support_cost_mod";
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static CargoToHangarPlan planFor(ShipVariantAPI variant, MutableShipStatsAPI stats) {
        float baseCargo = ShipReaders.baseCargoOf(variant);
        return planForInternal(variant, baseCargo, stats);
    }

    public static CargoToHangarPlan planForInternal(ShipVariantAPI variant, float baseCargo,
                                            MutableShipStatsAPI stats) {
        // A null variant gives an all-zero empty plan.
        if (variant == null) return CargoToHangarPlan.empty(0, 0, 0, 0);

        List<String> wingIds = deckWingIds(variant);
        if (wingIds.isEmpty()) {
            return CargoToHangarPlan.empty(baseCargo, 0, hullBaysOf(variant), 0);
        }

        int hullBays = hullBaysOf(variant);
        List<String> typeIds = new ArrayList<>();
        List<FighterWingSpecAPI> typeSpecs = new ArrayList<>();
        int unsupported = 0;

        for (int i = 0; i < wingIds.size(); i++) {
            String wingId = wingIds.get(i);
            try {
                FighterWingSpecAPI spec = Global.getSettings().getFighterWingSpec(wingId);
                // Missing specs and wings with no fighters are dropped without counting as
                // unsupported. unsupported counts every deck with such a wing, duplicates
                // included.
                if (spec == null || spec.getNumFighters() <= 0) continue;
                if (opCostKeyOf(spec) == null) {
                    unsupported++;
                    continue;
                }
                // Types are kept in first-seen order, so a wing fitted to several decks is one
                // type and gets one cargo share.
                if (typeIndexOf(typeIds, wingId) < 0) {
                    typeIds.add(wingId);
                    typeSpecs.add(spec);
                }
            } catch (Throwable ignored) {
            }
        }

        int typeCount = typeIds.size();
        if (typeCount <= 0) {
            return CargoToHangarPlan.empty(baseCargo, 0, hullBays, unsupported);
        }

        // For example, 300 cargo over 3 types gives 100 cargo per type.
        float cargoPerType = CargoToHangarMath.cargoPerType(baseCargo, typeCount);
        List<Integer> typeCounts = new ArrayList<>();
        List<WingPlan> plans = new ArrayList<>();

        int[] addedByType = new int[typeCount];
        int[] baseByType = new int[typeCount];
        float[] opByType = new float[typeCount];

        for (int t = 0; t < typeCount; t++) {
            FighterWingSpecAPI spec = typeSpecs.get(t);
            int base = 1;
            float opCost = 0f;
            // If a spec call throws, that type gets no extra fighters and keeps whatever base and
            // cost were read before the failure.
            try {
                base = spec.getNumFighters();
                opCost = spec.getOpCost(stats);
                addedByType[t] = CargoToHangarMath.extraFighters(cargoPerType, opCost, base);
            } catch (Throwable ignored) {
            }
            // Keeps base at least 1 for the later deck and WingPlan math.
            if (base <= 0) base = 1;
            baseByType[t] = base;
            opByType[t] = opCost;
        }

        // At most MAX_ADDED_DECKS added decks exist across all types combined.
        int[] decksByType = CargoToHangarMath.deckShares(addedByType, baseByType,
                CargoToHangarMath.MAX_ADDED_DECKS);

        for (int t = 0; t < typeCount; t++) {
            FighterWingSpecAPI spec = typeSpecs.get(t);
            String wingId = typeIds.get(t);
            int base = baseByType[t];
            float opCost = opByType[t];

            CargoToHangarMath.DeckFill fill = CargoToHangarMath.allocateDecks(
                    addedByType[t], base, decksByType[t]);
            // Counts fighters actually placed, which is below addedByType[t] when the type got too
            // few decks.
            int added = sumOf(fill.extras);
            typeCounts.add(added);

            // The player WingPlan carries no extra and appears once per type, so the plan's
            // deckCount equals the number of types, not the number of fitted decks.
            plans.add(new WingPlan(false, wingId, displayNameOf(spec, wingId),
                    base, opCost, 0));

            for (int i = 0; i < fill.extras.length; i++) {
                int extra = fill.extras[i];

                String wing = wingId;
                int wingBase = base;
                // When ensure returns a spec, the built-in deck uses its id and fighter count;
                // otherwise it reuses the type's own id and base.
                FighterWingSpecAPI temp = VirtualWingSpecs.ensure(wingId, extra, true);
                if (temp != null) {
                    wing = temp.getId();
                    wingBase = temp.getNumFighters();
                }

                plans.add(new WingPlan(true, wing,
                        displayNameOf(spec, wingId),
                        wingBase, opCost, extra));
            }
        }

        return new CargoToHangarPlan(baseCargo, cargoPerType, hullBays, plans,
                typeIds, typeCounts, unsupported);
    }

    private static int typeIndexOf(List<String> typeIds, String wingId) {
        if (typeIds == null || wingId == null) return -1;
        for (int i = 0; i < typeIds.size(); i++) {
            if (wingId.equals(typeIds.get(i))) return i;
        }
        return -1;
    }

    private static int sumOf(int[] values) {
        int sum = 0;
        if (values == null) return 0;
        // Each partial sum is clamped, so the total saturates instead of overflowing.
        for (int v : values) sum = CargoToHangarMath.clampToInt((long) sum + v);
        return sum;
    }
}
