/*
 * Converts a ship's cargo capacity into extra fighters and spreads them over a capped number of
 * added fighter decks. Cargo is split evenly per fighter type, and each type's share becomes whole
 * extra fighters through an op-cost-per-fighter rate. deckShares then divides the deck cap among
 * types by need, and allocateDecks fills each type's decks up to the wing size cap. Non-positive
 * counts and sizes give zero or empty results rather than exceptions.
 */
package com.melvarix.stardock.cargohangar;

import java.util.ArrayList;
import java.util.List;

public final class CargoToHangarMath {
    public static final float CARGO_UNITS_PER_OP = 8f;

    public static final float MIN_WING_OP_COST = 2f;

    private CargoToHangarMath() {
    }

    /**
     * Any cost below 2, including zero, negative or NaN, is raised to MIN_WING_OP_COST, so the
     * per-fighter rate is never zero.
     */
    public static float effectiveOpCost(float opCost) {
        return opCost >= MIN_WING_OP_COST ? opCost : MIN_WING_OP_COST;
    }

    /**
     * Cost 10 with 4 fighters gives 2.5 per fighter. Cost 1 with 4 fighters becomes 2 / 4 = 0.5,
     * which is then raised to 1.
     */
    public static float opPerFighter(float opCost, int numFighters) {
        if (numFighters <= 0) return 0f;
        float per = effectiveOpCost(opCost) / numFighters;
        return per >= MIN_OP_PER_FIGHTER ? per : MIN_OP_PER_FIGHTER;
    }

    public static float cargoPerExtraFighter(float opCost, int numFighters) {
        float per = opPerFighter(opCost, numFighters);
        return per > 0f ? per * CARGO_UNITS_PER_OP : 0f;
    }

    public static float cargoPerType(float baseCargo, int typeCount) {
        if (typeCount <= 0 || baseCargo <= 0f) return 0f;
        return baseCargo / typeCount;
    }

    /**
     * This inverts the cargoPerExtraFighter rate: 100 cargo at cost 10 with 4 fighters gives 100 *
     * 4 / (10 * 8) = 5 extra fighters.
     */
    public static int extraFighters(float cargoPerType, float opCost, int numFighters) {
        if (numFighters <= 0 || cargoPerType <= 0f) return 0;
        float opPer = opPerFighter(opCost, numFighters);
        // The negated comparisons also reject NaN, which a plain <= 0 check would let through.
        if (!(opPer > 0f)) return 0;

        double units;
        if (opPer <= MIN_OP_PER_FIGHTER) {
            units = (double) cargoPerType / CARGO_UNITS_PER_OP;
        } else {
            double ef = effectiveOpCost(opCost);
            if (!(ef > 0.0)) return 0;
            units = (double) cargoPerType * numFighters / (ef * CARGO_UNITS_PER_OP);
        }

        if (!(units > 0.0)) return 0;
        if (units >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        // The epsilon stops a quotient such as 4.9999999999, caused by floating-point error, from
        // flooring to 4.
        return (int) Math.floor(units + FLOOR_EPSILON);
    }

    public static final double FLOOR_EPSILON = 1e-9;

    public static final int MAX_WING_FIGHTERS = 6;
    public static final int MAX_ADDED_DECKS = 4;
    public static final float MIN_OP_PER_FIGHTER = 1f;

    /**
     * Returned by allocateDecks; extras holds one fighter count per added deck, and its length
     * equals addedDecks.
     */
    public static final class DeckFill {
        public final int addedDecks;
        public final int[] extras;

        DeckFill(int addedDecks, int[] extras) {
            this.addedDecks = addedDecks;
            this.extras = extras;
        }
    }

    private static DeckFill noDecks() {
        return new DeckFill(0, new int[0]);
    }

    public static int wingSize(int fightersPerDeck) {
        return Math.max(0, Math.min(fightersPerDeck, MAX_WING_FIGHTERS));
    }

    /**
     * Fills ceil(n / f) decks with full wings and puts the remainder in the last one, so 14
     * fighters at wing size 6 give [6, 6, 2]. With fewer allowed decks it returns maxDecks full
     * decks, and fighters beyond maxDecks * f are not placed: 14 fighters with maxDecks 2 give [6,
     * 6].
     */
    public static DeckFill allocateDecks(int extraFighters, int fightersPerDeck, int maxDecks) {
        if (extraFighters <= 0 || fightersPerDeck <= 0 || maxDecks <= 0) return noDecks();
        int n = extraFighters;
        int f = wingSize(fightersPerDeck);
        if (f <= 0) return noDecks();

        // Long arithmetic keeps n + f - 1 from overflowing when n is near Integer.MAX_VALUE.
        long need = ((long) n + f - 1) / f;
        if (need <= 0) return noDecks();

        if (need <= maxDecks) {
            int m = (int) need;
            int[] extras = new int[m];
            for (int i = 0; i < m - 1; i++) extras[i] = f;
            extras[m - 1] = n - f * (m - 1);
            return new DeckFill(m, extras);
        }
        int m = maxDecks;
        int[] extras = new int[m];
        for (int i = 0; i < m; i++) extras[i] = f;
        return new DeckFill(m, extras);
    }

    /**
     * Each type needs ceil(added / wingSize) decks, and no type gets more than that. Every round
     * gives each unmet type an equal share, capped at its gap. Once the share drops below one,
     * single decks go to the largest gap, with the lowest index winning ties. Needs [3, 1, 2] with
     * 4 decks give [1, 1, 1] in the first round, then the last deck goes to type 0, for [2, 1, 1].
     */
    public static int[] deckShares(int[] addedFighters, int[] perDeck, int maxDecks) {
        if (addedFighters == null || perDeck == null) return new int[0];
        int k = Math.min(addedFighters.length, perDeck.length);
        int[] shares = new int[k];
        if (k == 0 || maxDecks <= 0) return shares;

        int[] need = new int[k];
        int active = 0;
        for (int i = 0; i < k; i++) {
            int f = wingSize(perDeck[i]);
            int n = addedFighters[i];
            if (f <= 0 || n <= 0) {
                need[i] = 0;
                continue;
            }
            long nd = ((long) n + f - 1) / f;
            need[i] = (int) Math.min(nd, Integer.MAX_VALUE);
            active++;
        }

        int remaining = maxDecks;
        while (remaining > 0 && active > 0) {
            int share = remaining / active;
            if (share <= 0) {
                int best = -1;
                int bestGap = 0;
                for (int i = 0; i < k; i++) {
                    int gap = need[i] - shares[i];
                    if (gap > bestGap) {
                        bestGap = gap;
                        best = i;
                    }
                }
                if (best < 0) break;
                shares[best]++;
                remaining--;
                if (shares[best] >= need[best]) active--;
                continue;
            }
            int used = 0;
            for (int i = 0; i < k; i++) {
                int gap = need[i] - shares[i];
                if (gap <= 0) continue;
                int give = Math.min(share, gap);
                shares[i] += give;
                used += give;
                // active counts types still short of their need, and each type leaves it once,
                // when its share first reaches that need.
                if (shares[i] >= need[i]) active--;
            }
            // A round that hands out nothing would otherwise repeat forever with remaining
            // unchanged.
            if (used <= 0) break;
            remaining -= used;
        }
        return shares;
    }

    /**
     * Skips null or empty entries, then treats the first hullBuiltIns non-empty entries as hull
     * built-ins and drops them. Keys that VirtualWingSpecs.isOurKey accepts are also excluded.
     */
    public static List<String> playerWingsFrom(List<String> wings, int hullBuiltIns) {
        List<String> out = new ArrayList<>();
        if (wings == null) return out;
        int seenBuiltIn = 0;
        for (int i = 0; i < wings.size(); i++) {
            String w = wings.get(i);
            if (w == null || w.isEmpty()) continue;
            if (seenBuiltIn < hullBuiltIns) {
                seenBuiltIn++;
                continue;
            }
            if (VirtualWingSpecs.isOurKey(w)) continue;
            out.add(w);
        }
        return out;
    }

    public static int clampToInt(long value) {
        if (value <= 0) return 0;
        if (value >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) value;
    }
}
