/*
 * Answers questions about a ship's weapons from live engine data: reach for range planning,
 * readiness for firing decisions, and whether to pull back while long weapons reload. Every
 * readiness scan filters weapons through offensive and splits them with isLongCooldown into short
 * and long groups; hasReadyForHold and needsCooldownRetreat combine those groups. In the scans,
 * ammo and cooldown reads sit inside try blocks, so a weapon whose read throws is skipped rather
 * than ending the scan. ensureAutofire changes the ship's weapon groups, and logLoadout writes a
 * one-line loadout summary.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.WeaponGroupAPI;
import com.melvarix.stardock.support.HullmodLog;

import java.util.List;
import java.util.Locale;

/** 纯引擎事实查询，不依赖主 FSM 状态。*/
public final class WeaponFacts {

    private WeaponFacts() {}

    /** 最远武器射程（跳过 decorative/disabled）；无可用武器给 fallback。 */
    public static float maxWeaponRange(ShipAPI ship, float fallback) {
        if (ship == null) return fallback;
        List<WeaponAPI> weapons = ship.getAllWeapons();
        if (weapons == null) return fallback;
        // Starting at 0 means weapons with zero range never count; a ship with only such,
        // decorative or disabled weapons returns fallback.
        float best = 0f;
        for (WeaponAPI w : weapons) {
            if (w == null || w.isDecorative() || w.isDisabled()) continue;
            if (w.getRange() > best) best = w.getRange();
        }
        return best <= 0f ? fallback : best;
    }

    /**
     * 接敌工作射程：可用且射程 >100px 的武器中最小的射程；没有这样的武器则回退到最远武器射程。
     */
    public static float engagementRange(ShipAPI ship, float fallback) {
        if (ship == null) return fallback;
        List<WeaponAPI> weapons = ship.getAllWeapons();
        if (weapons == null) return fallback;
        // Float.MAX_VALUE is the not-found sentinel checked after the loop.
        float best = Float.MAX_VALUE;
        for (WeaponAPI w : weapons) {
            if (w == null || w.isDecorative() || w.isDisabled()) continue;
            float r = w.getRange();
            if (r < best && qualifiesForEngagement(r)) best = r;
        }
        if (best < Float.MAX_VALUE) return best;
        // Example with a threshold of 100: ranges 80, 300 and 700 give 300 here while
        // maxWeaponRange gives 700; with only an 80-range weapon this falls back to 80, since
        // maxWeaponRange has no threshold.
        return maxWeaponRange(ship, fallback);
    }

    /** 能当接敌工作射程用的武器（射程 >100px）。 */
    public static boolean qualifiesForEngagement(float range) {
        return range > InterceptorAiTuning.ENGAGE_RANGE_MIN_WEAPON_RANGE;
    }

    /** 把每个尚未自动开火的武器组切到 autofire。*/
    public static void ensureAutofire(ShipAPI ship) {
        if (ship == null) return;
        List<WeaponGroupAPI> groups = ship.getWeaponGroupsCopy();
        if (groups == null) return;
        for (int i = 0; i < groups.size(); i++) {
            WeaponGroupAPI g = groups.get(i);
            // toggleOn is called only for groups not already autofiring, so repeated calls leave
            // autofiring groups as they are.
            if (g != null && !g.isAutofiring()) g.toggleOn();
        }
    }

    /**
     * 是否有攻击武器"马上就能打"（剩余冷却 ≤0.15s 且弹药未空）。无武器/取不到 → false。
     */
    public static boolean hasReadyOffensiveWeapon(ShipAPI ship) {
        List<WeaponAPI> weapons = ship == null ? null : ship.getAllWeapons();
        if (weapons == null) return false;
        for (WeaponAPI w : weapons) {
            if (!offensive(w)) continue;
            try {
                // An ammo weapon with an empty magazine is skipped even when its cooldown has run
                // out.
                if (w.usesAmmo() && w.getAmmo() <= 0) continue;
                if (w.getCooldownRemaining() <= InterceptorAiTuning.WEAPON_READY_EPS) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /** 是否有短冷却攻击武器就绪。 */
    public static boolean hasReadyShortWeapon(ShipAPI ship) {
        List<WeaponAPI> weapons = ship == null ? null : ship.getAllWeapons();
        if (weapons == null) return false;
        for (WeaponAPI w : weapons) {
            if (!offensive(w)) continue;
            // Short means not isLongCooldown, so a weapon whose reads throw inside isLongCooldown
            // counts as short here.
            if (isLongCooldown(w)) continue;
            try {
                if (w.usesAmmo() && w.getAmmo() <= 0) continue;
                if (w.getCooldownRemaining() <= InterceptorAiTuning.WEAPON_READY_EPS) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /** 是否有长冷却攻击武器仍在冷却中（弹药未满或剩余冷却 >0.5s）。 */
    public static boolean hasLongCooldownCooling(ShipAPI ship) {
        List<WeaponAPI> weapons = ship == null ? null : ship.getAllWeapons();
        if (weapons == null) return false;
        for (WeaponAPI w : weapons) {
            if (!offensive(w)) continue;
            if (!isLongCooldown(w)) continue;
            try {
                // For ammo weapons any missing round counts as still cooling even at zero
                // cooldown; otherwise remaining cooldown is compared with
                // LOW_DANGER_HOLD_REMAINING.
                if (w.usesAmmo() && w.getAmmo() < w.getMaxAmmo()) return true;
                if (w.getCooldownRemaining() > InterceptorAiTuning.LOW_DANGER_HOLD_REMAINING) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /** 是否有长冷却攻击武器就绪（剩余冷却不超过 0.15s，且用弹药的已装满）。 */
    public static boolean hasReadyLongWeapon(ShipAPI ship) {
        List<WeaponAPI> weapons = ship == null ? null : ship.getAllWeapons();
        if (weapons == null) return false;
        for (WeaponAPI w : weapons) {
            if (!offensive(w)) continue;
            if (!isLongCooldown(w)) continue;
            try {
                // Ready needs remaining cooldown within WEAPON_READY_EPS and, for ammo weapons, a
                // full magazine, which is stricter than hasReadyOffensiveWeapon accepting any
                // nonzero ammo.
                if (!(w.getCooldownRemaining() > InterceptorAiTuning.WEAPON_READY_EPS)
                        && !(w.usesAmmo() && w.getAmmo() < w.getMaxAmmo())) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /** 有短冷却或长冷却武器就绪。 */
    public static boolean hasReadyForHold(ShipAPI ship) {
        // Short-circuits, so the long-weapon scan runs only when no short weapon is ready.
        return hasReadyShortWeapon(ship) || hasReadyLongWeapon(ship);
    }

    /** 无短冷却就绪 + 无长冷却就绪 + 有长冷却在冷却 → 需要撤开冷却。 */
    public static boolean needsCooldownRetreat(ShipAPI ship) {
        // Example: no short weapon ready and one long ammo weapon at 1 of 3 rounds gives true; a
        // long weapon at full ammo with cooldown done makes hasReadyLongWeapon true and returns
        // false.
        if (hasReadyShortWeapon(ship)) return false;
        if (hasReadyLongWeapon(ship)) return false;
        return hasLongCooldownCooling(ship);
    }

    /** 冷却≥2s，或弹药从空装满需≥2s = 长冷却武器。 */
    public static boolean isLongCooldown(WeaponAPI w) {
        if (w == null) return false;
        try {
            // Either path qualifies: a long per-shot cooldown, or a full reload from empty lasting
            // LOW_DANGER_LONG_COOLDOWN or more.
            if (w.getCooldown() >= InterceptorAiTuning.LOW_DANGER_LONG_COOLDOWN) return true;
            if (w.usesAmmo() && w.getAmmoPerSecond() > 0f && w.getMaxAmmo() > 0) {
                // Example: maxAmmo 4 at 1 round per second gives a reload of 4; the guard above
                // keeps this from dividing by zero.
                float reload = w.getMaxAmmo() / w.getAmmoPerSecond();
                return reload >= InterceptorAiTuning.LOW_DANGER_LONG_COOLDOWN;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * 是否算"可打"的攻击武器。跳过 SYSTEM/LAUNCH_BAY/DECORATIVE 类型、PD_ONLY、decorative、disabled，
     * 且射程必须 > 100px。
     */
    static boolean offensive(WeaponAPI w) {
        // These three calls run before the try, so they are not guarded like the type, hint and
        // range reads.
        if (w == null || w.isDecorative() || w.isDisabled()) return false;
        try {
            WeaponAPI.WeaponType type = w.getType();
            if (type == WeaponAPI.WeaponType.SYSTEM || type == WeaponAPI.WeaponType.LAUNCH_BAY
                    || type == WeaponAPI.WeaponType.DECORATIVE) return false;
            if (w.hasAIHint(WeaponAPI.AIHints.PD_ONLY)) return false;
            // 射程 ≤100px 的一律不算攻击武器
            if (w.getRange() <= InterceptorAiTuning.ENGAGE_RANGE_MIN_WEAPON_RANGE) return false;
            return true;
        } catch (Throwable ignored) {
            // A weapon whose type, hint or range read throws is treated as non-offensive.
            return false;
        }
    }

    /** 把本机各武器的射程/冷却/弹药/类型写进日志。 */
    public static void logLoadout(ShipAPI ship, String label) {
        if (ship == null) return;
        try {
            List<WeaponAPI> weapons = ship.getAllWeapons();
            // A null label prints "?"; numbers are formatted with Locale.ROOT so decimals keep a
            // dot separator whatever the default locale is.
            StringBuilder sb = new StringBuilder("[star_dock_hullmods] 武器读数 wing=")
                    .append(label == null ? "?" : label);
            if (weapons == null || weapons.isEmpty()) {
                sb.append(" weapons=0");
            } else {
                for (WeaponAPI w : weapons) {
                    if (w == null) continue;
                    sb.append(" [").append(w.getId())
                            .append(" range=").append(String.format(Locale.ROOT, "%.0f", w.getRange()))
                            .append(" cd=").append(String.format(Locale.ROOT, "%.2f", w.getCooldown()))
                            .append(" ammo=").append(w.getAmmo()).append('/').append(w.getMaxAmmo())
                            .append(" type=").append(w.getType()).append(']');
                }
            }
            // Any exception while reading weapons or logging drops the whole line without a
            // message.
            HullmodLog.of(WeaponFacts.class).info(sb.toString());
        } catch (Throwable ignored) {}
    }
}
