/*
 * Works out each missile slot's final ammo for a variant without changing anything.
 * collectEligible builds the slot list. projectFinalAmmo fills an int array indexed in step with
 * that list, adding the cargo-to-ammo bonus when star_dock_cargo_to_ammo is installed.
 * applyInstanceAuthority can then replace each slot's base with the value from its live weapon
 * while keeping that bonus. countsOf reduces the list and array to Counts, and qualifiesOn chains
 * all four steps for a ship and treats any exception as not qualifying.
 */
package com.melvarix.stardock.missiles;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.melvarix.stardock.ammo.AmmoAuthority;
import com.melvarix.stardock.cargoammo.CargoAmmoConversion;
import com.melvarix.stardock.cargoammo.CargoToAmmoMath;
import com.melvarix.stardock.support.ShipReaders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 投影本舰所有合格导弹槽位（武器类型为 MISSILE 且用弹药）的最终备弹。挂
 * star_dock_cargo_to_ammo 时计入货仓转弹药的加成，否则只取基础备弹。
 *
 * <p>只读、无状态。
 */
public final class MissileAmmoProjection {

    /** 一个合格槽位：槽位 id、显示名、计入备弹加成后的基础备弹。 */
    public static final class EligibleSlot {
        public final String slotId;
        public final String name;
        /**
         * Spec max ammo after the missile ammo bonus, as AmmoAuthority.engineBaseOf works it out.
         */
        public final int engineBase;

        public EligibleSlot(String slotId, String name, int engineBase) {
            this.slotId = slotId;
            this.name = name;
            this.engineBase = engineBase;
        }
    }

    /** 合格枚数与其中能减半（备弹≥2）的枚数。 */
    public static final class Counts {
        public final int ammoMissileCount;
        public final int halvableCount;

        public Counts(int ammoMissileCount, int halvableCount) {
            this.ammoMissileCount = ammoMissileCount;
            this.halvableCount = halvableCount;
        }

        /**
         * Delegates to MissileBoostMath: at least one missile, and every missile can be halved.
         */
        public boolean qualifies() { return MissileBoostMath.qualifies(ammoMissileCount, halvableCount); }

        /** 不能减半的枚数；qualifies 时恒为 0。 */
        public int belowMin() { return ammoMissileCount - halvableCount; }
    }

    private MissileAmmoProjection() {}

    /** 收集合格槽位。装饰/内置槽跳过；非导弹或不用弹的武器跳过。 */
    public static List<EligibleSlot> collectEligible(ShipVariantAPI variant, StatBonus ammoBonus) {
        List<EligibleSlot> out = new ArrayList<EligibleSlot>();
        if (variant == null) return out;
        Collection<String> slotIds = variant.getFittedWeaponSlots();
        if (slotIds == null) return out;
        for (String slotId : slotIds) {
            try {
                WeaponSlotAPI slot = variant.getSlot(slotId);
                // A slot the variant cannot resolve is not skipped here; only decorative or
                // built-in slots are.
                if (slot != null && (slot.isDecorative() || slot.isBuiltIn())) continue;
                String weaponId = variant.getWeaponId(slotId);
                if (weaponId == null || weaponId.isEmpty()) continue;
                WeaponSpecAPI spec = Global.getSettings().getWeaponSpec(weaponId);
                if (spec == null) continue;
                if (!MissileBoostMath.isAmmoMissile(spec.getType(), spec.usesAmmo())) continue;
                // Slots are added in the order getFittedWeaponSlots returns them, and every later
                // array is indexed in that order.
                out.add(new EligibleSlot(slotId, ShipReaders.displayNameOf(spec, weaponId),
                    AmmoAuthority.engineBaseOf(spec.getMaxAmmo(), ammoBonus)));
            } catch (Throwable ignored) {
                // 单槽出错只跳过该槽
            }
        }
        return out;
    }

    /** 合格枚数与可减半数（含货仓加成投影）。 */
    public static Counts countAmmoMissiles(ShipVariantAPI variant, StatBonus cargoBonus, StatBonus ammoBonus,
                                           float baseCargo) {
        List<EligibleSlot> missiles = collectEligible(variant, ammoBonus);
        // The same list feeds both the projection and the count, which keeps their indices
        // aligned.
        return countsOf(missiles, projectFinalAmmo(missiles, variant, cargoBonus, ammoBonus, baseCargo));
    }

    /** 由合格槽位与其最终备弹求可减半数。 */
    public static Counts countsOf(List<EligibleSlot> missiles, int[] finalAmmo) {
        int halvable = 0;
        // finalAmmo must be at least as long as missiles, or indexing throws.
        for (int i = 0; i < missiles.size(); i++) {
            if (MissileBoostMath.canHalve(finalAmmo[i])) halvable++;
        }
        return new Counts(missiles.size(), halvable);
    }

    /** 按舰船实例判定是否合格；任何异常都视为不合格。 */
    public static boolean qualifiesOn(ShipAPI ship) {
        if (ship == null) return false;
        try {
            ShipVariantAPI variant = ship.getVariant();
            if (variant == null) return false;
            MutableShipStatsAPI stats = ship.getMutableStats();
            if (stats == null) return false;
            StatBonus cargoBonus = stats.getCargoMod();
            StatBonus ammoBonus = stats.getMissileAmmoBonus();
            // Unlike countAmmoMissiles, this path also applies live weapon values before counting.
            float baseCargo = ShipReaders.baseCargoOfStrict(variant);
            List<EligibleSlot> missiles = collectEligible(variant, ammoBonus);
            int[] finalAmmo = projectFinalAmmo(missiles, variant, cargoBonus, ammoBonus, baseCargo);
            applyInstanceAuthority(missiles, finalAmmo, ShipReaders.weaponsBySlot(ship), variant, ammoBonus);
            return countsOf(missiles, finalAmmo).qualifies();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 有武器实例的槽位，把基础备弹换成实例给出的值，货仓加成部分保留。
     */
    public static void applyInstanceAuthority(List<EligibleSlot> missiles, int[] finalAmmo,
                                               Map<String, WeaponAPI> slotInstances, ShipVariantAPI variant,
                                               StatBonus ammoBonus) {
        // With no instances or an empty array, finalAmmo is left exactly as projected.
        if (slotInstances == null || slotInstances.isEmpty() || finalAmmo.length == 0) return;
        for (int i = 0; i < missiles.size() && i < finalAmmo.length; i++) {
            EligibleSlot slot = missiles.get(i);
            WeaponAPI live = slotInstances.get(slot.slotId);
            if (live == null) continue;
            try {
                // A weapon whose usesAmmo throws is skipped the same way as one that uses no ammo.
                if (!live.usesAmmo()) continue;
            } catch (Throwable ignored) {
                continue;
            }
            // Recovers the cargo part from the projection: with a base of 10 and a final of 14,
            // the bonus is 4, and an instance base of 12 then gives 16.
            int bonus = Math.max(0, finalAmmo[i] - slot.engineBase);
            finalAmmo[i] = finalAmmoOf(engineBaseFor(live, slot.slotId, variant, ammoBonus), bonus);
        }
    }

    /** 每个合格槽位的最终备弹 = 基础备弹 + 货仓转弹药加成（未挂该船插时加成为 0）。 */
    public static int[] projectFinalAmmo(List<EligibleSlot> missiles, ShipVariantAPI variant,
                                          StatBonus cargoBonus, StatBonus ammoBonus, float baseCargo) {
        int[] out = new int[missiles.size()];
        // Without the cargo hullmod every slot's final ammo is its base, passed through the same
        // overflow clamp.
        if (!hasCargoToAmmo(variant)) {
            for (int i = 0; i < missiles.size(); i++) out[i] = finalAmmoOf(missiles.get(i).engineBase, 0);
            return out;
        }
        List<CargoAmmoConversion.CargoSlot> cargoSlots = CargoAmmoConversion.collectEligible(variant);
        // Computed once and shared by every slot, together with the number of cargo slots.
        float cargoBefore = CargoToAmmoMath.cargoExcludingOwn(cargoBonus, baseCargo, "star_dock_cargo_to_ammo");
        for (int i = 0; i < missiles.size(); i++) {
            CargoAmmoConversion.CargoSlot cs = cargoSlotFor(cargoSlots, missiles.get(i).slotId);
            // A missile slot that is not in the cargo list gets no bonus; otherwise the bonus
            // depends on that slot's damage per shot.
            int bonus = (cs == null) ? 0
                : CargoToAmmoMath.bonusForWeapon(cargoBefore, cargoSlots.size(), cs.damagePerShot);
            out[i] = finalAmmoOf(missiles.get(i).engineBase, bonus);
        }
        return out;
    }

    /** 基础备弹 + 货仓加成，溢出时钳到 Integer.MAX_VALUE。 */
    private static int finalAmmoOf(int specAmmo, int bonusFromCargo) {
        // Summed in long so a huge bonus cannot wrap: Integer.MAX_VALUE plus 5 stays at
        // Integer.MAX_VALUE, and a negative bonus counts as 0.
        long total = (long) specAmmo + Math.max(0, bonusFromCargo);
        return total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }

    /** 按槽位 id 找货仓转弹药的合格槽位，没有则返回 null。 */
    private static CargoAmmoConversion.CargoSlot cargoSlotFor(List<CargoAmmoConversion.CargoSlot> cargoSlots,
                                                               String slotId) {
        // Linear scan that returns the first match; cargo slots with a null id never match.
        for (CargoAmmoConversion.CargoSlot s : cargoSlots) if (s.slotId != null && s.slotId.equals(slotId)) return s;
        return null;
    }

    public static int engineBaseFor(WeaponAPI weapon, String slotId, ShipVariantAPI variant, StatBonus ammoBonus) {
        // The spec-based base for the slot is handed to AmmoAuthority together with the live
        // weapon, which picks the value used.
        return AmmoAuthority.authoritativeBaseOf(engineBaseOfSlot(slotId, variant, ammoBonus), weapon);
    }

    /** 槽位上武器规格的基础备弹；取不到时为 0。 */
    private static int engineBaseOfSlot(String slotId, ShipVariantAPI variant, StatBonus ammoBonus) {
        // A missing weapon id, a missing spec or any exception gives 0 instead of failing the
        // caller.
        try {
            String weaponId = variant.getWeaponId(slotId);
            if (weaponId == null || weaponId.isEmpty()) return 0;
            WeaponSpecAPI spec = Global.getSettings().getWeaponSpec(weaponId);
            if (spec == null) return 0;
            return AmmoAuthority.engineBaseOf(spec.getMaxAmmo(), ammoBonus);
        } catch (Throwable t) {
            return 0;
        }
    }

    public static boolean hasCargoToAmmo(ShipVariantAPI variant) {
        return variant != null && variant.hasHullMod("star_dock_cargo_to_ammo");
    }
}
