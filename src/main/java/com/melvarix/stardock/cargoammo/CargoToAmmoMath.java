package com.melvarix.stardock.cargoammo;

import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;

/** Pure math for the cargo→ammo extra-ammo bonus. UI-free and directly unit-testable. */
public final class CargoToAmmoMath {

    private CargoToAmmoMath() {}

    /** Floor of damage-per-shot a shot is priced against. */
    public static final float MIN_DAMAGE_PER_SHOT = 100f;

    /** Eligible for the conversion: fires ammo and deals real (positive) damage per shot. */
    public static boolean isEligible(boolean usesAmmo, float damagePerShot) {
        return usesAmmo && damagePerShot > 0f;
    }

    /** The damage-per-shot a shot is actually priced against, floored at {@link #MIN_DAMAGE_PER_SHOT}. */
    public static float effectiveDamagePerShot(float damagePerShot) {
        return damagePerShot < MIN_DAMAGE_PER_SHOT ? MIN_DAMAGE_PER_SHOT : damagePerShot;
    }

    /**
     * Extra ammo for one weapon: its equal share of {@code cargoBefore} across the eligible weapons,
     * divided by the effective damage per shot over 100.
     */
    public static int bonusForWeapon(float cargoBefore, int eligibleCount, float damagePerShot) {
        // Any non-positive input yields 0, and a zero count can't reach the division.
        if (eligibleCount <= 0 || damagePerShot <= 0f || cargoBefore <= 0f) return 0;
        double perWeaponCargo = (double) cargoBefore / eligibleCount;
        // Damage is floored at 100 first. For example, 600 cargo over 3 weapons is 200 each: a
        // 50-damage shot is priced as 100 and gets 200/1 = 200, while a 400-damage shot gets 200/4
        // = 50.
        double units = perWeaponCargo / (effectiveDamagePerShot(damagePerShot) / 100.0);
        // Written as !(units > 0) so a NaN also returns 0.
        if (!(units > 0.0)) return 0;
        // Clamp before the int cast so huge cargo can't wrap around.
        if (units >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) Math.floor(units);
    }

    /**
     * Cargo capacity recomputed from {@code baseCargo} and every modifier in {@code cargo} except
     * those whose source is {@code ownSource}; never negative.
     */
    public static float cargoExcludingOwn(StatBonus cargo, float baseCargo, String ownSource) {
        if (cargo == null) return baseCargo;

        // For example, base 100 with +50% and +20 flat under a ×2 multiplier gives (100 + 50 + 20)
        // × 2 = 340.
        double flat = 0.0, pct = 0.0, mult = 1.0;
        for (MutableStat.StatMod m : cargo.getFlatBonuses().values()) {
            if (!isOwn(m, ownSource)) flat += m.value;
        }
        for (MutableStat.StatMod m : cargo.getPercentBonuses().values()) {
            if (!isOwn(m, ownSource)) pct += m.value;
        }
        for (MutableStat.StatMod m : cargo.getMultBonuses().values()) {
            if (!isOwn(m, ownSource)) mult *= m.value;
        }
        // Base plus percent plus flat, then multiplied.
        double v = (baseCargo + baseCargo * pct / 100.0 + flat) * mult;
        // Negative results clamp to 0. A null stat returns baseCargo unchanged, without this
        // clamp.
        return (float) (v > 0.0 ? v : 0.0);
    }

    private static boolean isOwn(MutableStat.StatMod m, String ownSource) {
        // A null mod or a null ownSource never matches, so those modifiers are always counted.
        return m != null && ownSource != null && ownSource.equals(m.source);
    }
}
