/*
 * Decides whether the cargo-to-hangar hull mod may go on a ship. It blocks a listed mutually
 * exclusive mod and any listed mod that has already turned the hangar into cargo space, and it
 * lets an already-installed copy through. Lookups try ShipReaders.hasHullModAnywhere first, then
 * the variant's own list or its hull spec's built-in mods.
 */
package com.melvarix.stardock.cargohangar;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.melvarix.stardock.support.ShipReaders;

/**
 * 货船改机库船插的安装判定：互斥船插、机库已被改成货舱的改装、是否已安装。
 */
public final class CargoToHangarRules {

    /** 挂着这类改装时机库已被改造成货舱，本船插不会有效果。 */
    public static final String[] NO_BAY_HULLMOD_IDS = { "converted_fighterbay" };
    /**
     * Parallel to NO_BAY_HULLMOD_IDS: the name at index i is shown with the id at the same index,
     * so both arrays must keep the same length and order.
     */
    public static final String[] NO_BAY_HULLMOD_NAMES = { "战机甲板改装" };
    public static final String MOCI_CARGO_CARRIER_DECK_ID = "Moci_cargo_carrier_deck";

    private CargoToHangarRules() {}

    /** 返回本船命中的第一条黑名单（下标）；未命中为 -1。 */
    public static int noBayIndexOf(ShipAPI ship, ShipVariantAPI variant) {
        // Checks ids in array order, so with several matches the lowest index wins and supplies
        // the message text.
        for (int i = 0; i < NO_BAY_HULLMOD_IDS.length; i++) {
            if (ShipReaders.hasHullModAnywhere(ship, variant, NO_BAY_HULLMOD_IDS[i])) return i;
        }
        return -1;
    }

    public static boolean hasMutexMod(ShipVariantAPI variant) {
        return variant != null && variant.hasHullMod("star_dock_cargo_to_ammo");
    }

    /** 是否装有（或内置）原版 converted_hangar。 */
    public static boolean hasVanillaConvertedHangar(ShipVariantAPI variant) {
        if (variant == null) return false;
        try {
            // Passes a null ship, so only the variant is consulted; any exception from either
            // lookup counts as not present.
            if (ShipReaders.hasHullModAnywhere(null, variant, "converted_hangar")) return true;
            return hasModOrBuiltIn(variant, "converted_hangar");
        } catch (Throwable ignored) { return false; }
    }

    /** 是否装有（或内置）Moci_cargo_carrier_deck。 */
    public static boolean hasMociCargoCarrierDeck(ShipVariantAPI variant) {
        if (variant == null) return false;
        try {
            if (ShipReaders.hasHullModAnywhere(null, variant, MOCI_CARGO_CARRIER_DECK_ID)) return true;
            return hasModOrBuiltIn(variant, MOCI_CARGO_CARRIER_DECK_ID);
        } catch (Throwable ignored) { return false; }
    }

    public static boolean isInstalled(ShipVariantAPI variant) {
        if (variant == null) return false;
        if (ShipReaders.hasHullModAnywhere(null, variant, "star_dock_cargo_to_hangar")) return true;
        return hasModOrBuiltIn(variant, "star_dock_cargo_to_hangar");
    }

    /** 返回阻止安装的船插 id（互斥船插或机库已被改造的改装）；都没有返回 null。 */
    public static String blockerForVariant(ShipVariantAPI variant) {
        if (variant == null) return null;
        // The mutually exclusive mod is checked before the no-bay list, so a ship with both
        // reports the mutex id.
        if (hasMutexMod(variant)) return "star_dock_cargo_to_ammo";
        for (String id : NO_BAY_HULLMOD_IDS) {
            if (hasModOrBuiltIn(variant, id)) return id;
        }
        return null;
    }

    private static boolean hasModOrBuiltIn(ShipVariantAPI variant, String id) {
        try {
            if (variant.hasHullMod(id)) return true;
            // Built-in mods are read from the hull spec; a null spec counts as not built in.
            return variant.getHullSpec() != null && variant.getHullSpec().isBuiltInMod(id);
        } catch (Throwable ignored) { return false; }
    }

    /** 返回不能安装的原因；可安装或已安装时返回 null。 */
    public static String unapplicableReason(ShipAPI ship) {
        if (ship == null) return "无法判定该舰。";
        ShipVariantAPI variant = ship.getVariant();
        // An installed copy returns null before any blocker check, so an installed ship is never
        // reported as blocked.
        if (ShipReaders.hasHullModAnywhere(ship, variant, "star_dock_cargo_to_hangar")) {
            return null;   // 已装：放行
        }
        if (hasMutexMod(variant)) {
            return "本舰装有“货舱改弹药库”，与本船插互斥：请先在船坞卸下它。";
        }
        int noBay = noBayIndexOf(ship, variant);
        if (noBay >= 0) {
            return "本舰装有“" + NO_BAY_HULLMOD_NAMES[noBay] + "”（" + NO_BAY_HULLMOD_IDS[noBay]
                    + "），机库已被改造成货舱，本船插不会有任何效果，因此不能安装。";
        }
        return null;
    }
}
