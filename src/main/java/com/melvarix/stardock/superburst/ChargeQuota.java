/*
 * Maps hull size to the effective damage a ship must deal before its burst fires, with S-mod ships
 * needing 25% more.
 */
package com.melvarix.stardock.superburst;

import com.fs.starfarer.api.combat.ShipAPI.HullSize;

import java.util.EnumMap;
import java.util.Map;

/**
 * 蓄能目标（effective damage，护盾×1.0 + 装甲 + 船体）：按舰型给基准额度，S 改 × S_MOD_MULT。
 */
public final class ChargeQuota {

    /** 基准额度（非 S 型）。 */
    public static final float FRIGATE      = 2800f;
    public static final float DESTROYER    = 5600f;
    public static final float CRUISER      = 12800f;
    public static final float CAPITAL      = 30400f;

    /** S 型额度倍率。 */
    public static final float S_MOD_MULT = 1.25f;

    private static final Map<HullSize, Float> QUOTA = new EnumMap<>(HullSize.class);

    static {
        // FIGHTER 额度 0：isFull 恒假，永不充满。
        QUOTA.put(HullSize.FIGHTER, 0f);
        QUOTA.put(HullSize.FRIGATE, FRIGATE);
        QUOTA.put(HullSize.DESTROYER, DESTROYER);
        QUOTA.put(HullSize.CRUISER, CRUISER);
        QUOTA.put(HullSize.CAPITAL_SHIP, CAPITAL);
        // DEFAULT 回退：按主力舰算。
        QUOTA.put(HullSize.DEFAULT, CAPITAL);
    }

    private ChargeQuota() {}

    /** 该舰型（非 S）的蓄能目标；null 或未登记回退主力舰档。 */
    public static float of(HullSize size) {
        // A null or unlisted size falls back to the capital quota, the largest value in the table.
        if (size == null) return CAPITAL;
        Float q = QUOTA.get(size);
        return q != null ? q : CAPITAL;
    }

    /** 该舰型 S 改后的蓄能目标。 */
    public static float ofSMod(HullSize size) {
        // Example: a cruiser needs 12800 × 1.25 = 16000; a fighter stays at 0 × 1.25 = 0 and
        // therefore never fills.
        return of(size) * S_MOD_MULT;
    }
}
