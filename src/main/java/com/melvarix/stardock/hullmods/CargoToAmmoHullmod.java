/*
 * Turns a ship's cargo capacity into extra ammunition for its eligible weapons, in two passes.
 * Before ship creation, the cargo stat gets a zero multiplier under this mod's key, but only when
 * CargoAmmoConversion finds eligible slots. After creation, the same eligible list is rebuilt and
 * the cargo the ship would have without this mod's own multiplier is sampled. Each ammo-using
 * weapon in those slots then gets a CargoToAmmoMath bonus on top of the AmmoAuthority base, and is
 * refilled; when the missile-boost conditions hold, only the missiles the boost itself halves are
 * halved. Any exception in either pass is logged and ends that pass.
 */
package com.melvarix.stardock.hullmods;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.impl.hullmods.BaseLogisticsHullMod;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.melvarix.stardock.cargoammo.CargoAmmoConversion;
import com.melvarix.stardock.cargoammo.CargoToAmmoMath;
import com.melvarix.stardock.cargoammo.CargoToAmmoText;
import com.melvarix.stardock.support.HullmodLog;
import com.melvarix.stardock.support.ShipReaders;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 「货舱改弹药库」效果 —— 装上后本船货舱清零，合格槽位的武器按原载货量加成弹药上限并补满。
 *
 * 与 {@link CargoToHangarHullmod} 互斥（见 getUnapplicableReason）。
 * 本类只做：货舱 multiply 清零（before）+ 逐炮补弹（after）+ 描述框一段。
 * 加成数学见 {@link CargoToAmmoMath}。
 */
public class CargoToAmmoHullmod extends BaseLogisticsHullMod {

    /** hullmod id。 */
    public static final String HULLMOD_ID = "star_dock_cargo_to_ammo";

    // ---------------------------------------------------------------------
    // 两阶段装配
    // ---------------------------------------------------------------------

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        if (stats == null) return;
        try {
            // 无合格槽直接不动货舱——别无意义地毁货舱。
            String key = (id != null) ? id : HULLMOD_ID;
            // This check runs before the multiplier is written, so a ship with no eligible slot
            // keeps its cargo. The after pass repeats the same check, so both passes agree on
            // whether the mod does anything.
            if (CargoAmmoConversion.collectEligible(stats.getVariant()).isEmpty()) return;
            // 货舱清零。
            stats.getCargoMod().modifyMult(key, 0.0f);
        } catch (Throwable t) {
            // Catching Throwable keeps a failure here from aborting ship assembly; the zero
            // multiplier is then simply not written.
            logger().warn("货舱改弹药库：载货量置 0 失败，按未装处理", t);
        }
    }

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        if (ship == null) return;
        try {
            // The key falls back to HULLMOD_ID when the id is null. It must match the before-pass
            // key, because cargoExcludingOwn strips exactly that key's multiplier when sampling.
            String key = (id != null) ? id : HULLMOD_ID;
            List<CargoAmmoConversion.CargoSlot> eligible = CargoAmmoConversion.collectEligible(ship.getVariant());
            if (eligible.isEmpty()) return;

            // Base cargo comes from ShipReaders. It is the starting value that both the sample and
            // the zero check below compute from.
            float baseCargo = baseCargoOf(ship);
            MutableShipStatsAPI stats = ship.getMutableStats();
            // 采样货量时只扣掉自家那条 multiply，加成不依赖 multiply(0) 的先后顺序。
            float cargoBefore = CargoToAmmoMath.cargoExcludingOwn(
                    (stats != null) ? stats.getCargoMod() : null, baseCargo, key);

            // 确认 before 钩子已让货舱真的降到 0，没降到就显式告警。
            // 留 0.5 容差只判"明显没成效"，绕开浮点残差误报。
            float cargoNow = (stats != null && stats.getCargoMod() != null)
                    ? stats.getCargoMod().computeEffective(baseCargo) : -1f;
            // cargoNow is -1 when stats or its cargo modifier is missing. That value stays under
            // the threshold, so no warning is raised in that case.
            if (cargoNow > 0.5f) {
                logger().warn("货舱改弹药库：载货量没有降到 0（有效值 " + (int) cargoNow
                        + "）—— before 钩子可能没跑到，本舰按未装处理");
            }

            // totalSlots counts every eligible slot, including ones skipped below for a missing or
            // ammo-free weapon, and that full count is what bonusForWeapon receives.
            int totalSlots = eligible.size();
            Map<String, WeaponAPI> weapons = weaponsBySlot(ship);
            Set<String> boosted = boostHalvedSlots(ship, stats);
            for (CargoAmmoConversion.CargoSlot slot : eligible) {
                WeaponAPI w = weapons.get(slot.slotId);
                // Slots whose weapon is absent from the slot map, or whose weapon uses no ammo,
                // get nothing.
                if (w == null || !w.usesAmmo()) continue;

                int bonus = CargoToAmmoMath.bonusForWeapon(cargoBefore, totalSlots, slot.damagePerShot);
                // A non-positive bonus leaves the weapon's max and current ammo untouched.
                if (bonus <= 0) continue;

                // 补在原炮基础库之上（基础库由 AmmoAuthority 统一给出）。
                int originalBase = com.melvarix.stardock.ammo.AmmoAuthority.authoritativeBaseFor(
                        w, specOf(ship.getVariant(), slot.slotId), stats);
                // Example: an authoritative base of 20 plus a bonus of 15 gives 35. If the boost
                // condition holds and the boost halves this missile, that 35 goes to halvedAmmo.
                int newMax = originalBase + bonus;

                // 装了导弹助燃剂、且本舰满足 MissileAmmoProjection 的条件时，只减半助燃剂自己减半的导弹
                // （MissileAmmoProjection.collectEligible 列出的槽）；别的武器保留加成后的全量。
                if (boosted.contains(slot.slotId)
                        && com.melvarix.stardock.missiles.MissileAmmoProjection.qualifiesOn(ship)) {
                    newMax = com.melvarix.stardock.missiles.MissileBoostMath.halvedAmmo(newMax);
                }
                // Both the limit and the current count are set, so the weapon starts full at the
                // new maximum.
                w.setMaxAmmo(newMax);
                w.setAmmo(newMax); // 补满
            }
        } catch (Throwable t) {
            // A throw partway through the loop leaves earlier weapons already raised and later
            // ones unchanged.
            logger().warn("货舱改弹药库：本舰结算失败，按未装处理", t);
        }
    }

    // ---------------------------------------------------------------------
    // 描述框
    // ---------------------------------------------------------------------

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship,
                                          float width, boolean isForModSpec) {
        // Tooltip text is produced entirely by CargoToAmmoText.
        CargoToAmmoText.postDescription(tooltip, ship, width, isForModSpec);
    }

    // ---------------------------------------------------------------------
    // 适用性
    // ---------------------------------------------------------------------

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        return getUnapplicableReason(ship) == null;
    }

    /**
     * A ship that already carries this mod is accepted before the exclusivity check. Otherwise the
     * hangar mod on the variant blocks it, and any remaining rules come from BaseLogisticsHullMod.
     */
    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        if (ship == null) return "无法判定该舰。";
        ShipVariantAPI variant = ship.getVariant();

        // 自家已装不拦——别踢老档。
        if (ShipReaders.hasHullModAnywhere(ship, variant, HULLMOD_ID)) return null;

        // 与货舱改机库互斥。
        if (variant != null && variant.hasHullMod(CargoToHangarHullmod.HULLMOD_ID)) {
            return "本舰装有“货舱改机库”，与本船插互斥："
                    + "两者都要把载货量换成别的东西，请先卸下它。";
        }
        return super.getUnapplicableReason(ship);
    }

    // ---------------------------------------------------------------------
    // 共用读口径（集中在 {@link ShipReaders}）
    // ---------------------------------------------------------------------

    private static Map<String, WeaponAPI> weaponsBySlot(ShipAPI ship) {
        return ShipReaders.weaponsBySlot(ship);
    }

    private static float baseCargoOf(ShipAPI ship) {
        return ShipReaders.baseCargoOf(ship);
    }

    /** 该槽当前 spec（读原始基础库用）。复用 {@link CargoAmmoConversion#specOf}。 */
    private static WeaponSpecAPI specOf(ShipVariantAPI variant, String slotId) {
        return CargoAmmoConversion.specOf(variant, slotId);
    }

    /** variant 是否装了导弹助燃剂。 */
    private static boolean hasMissileBoost(ShipVariantAPI variant) {
        // A null variant counts as having no missile boost.
        if (variant == null) return false;
        return variant.hasHullMod("star_dock_missile_boost");
    }

    /** 装了导弹助燃剂时它自己减半的导弹槽；没装时为空。 */
    private static Set<String> boostHalvedSlots(ShipAPI ship, MutableShipStatsAPI stats) {
        Set<String> out = new HashSet<>();
        if (!hasMissileBoost(ship.getVariant())) return out;
        for (com.melvarix.stardock.missiles.MissileAmmoProjection.EligibleSlot m
                : com.melvarix.stardock.missiles.MissileAmmoProjection.collectEligible(ship.getVariant(),
                        (stats != null) ? stats.getMissileAmmoBonus() : null)) {
            out.add(m.slotId);
        }
        return out;
    }

    private static String hullIdOf(ShipAPI ship) {
        return ShipReaders.hullIdOf(ship);
    }

    private static Logger logger() {
        return HullmodLog.of(CargoToAmmoHullmod.class);
    }
}
