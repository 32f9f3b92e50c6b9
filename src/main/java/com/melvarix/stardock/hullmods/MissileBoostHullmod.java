/*
 * Gives percent bonuses to missile max speed and acceleration when the ship qualifies, and halves
 * the max ammo of eligible missile weapons. Qualification is first estimated before ship creation
 * from the variant and the stats' cargo and ammo bonuses. After creation it is recomputed from the
 * actual weapon instances, and reconcileStats re-registers the bonuses only when the two results
 * disagree. Ammo halving happens only after creation, only when the ship qualifies and
 * hasCargoToAmmo is false. Both hooks use the hook id, or HULLMOD_ID when the id is null, as the
 * key. Failures are logged and the ship is treated as if the mod were absent.
 */
package com.melvarix.stardock.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.melvarix.stardock.ammo.AmmoAuthority;
import com.melvarix.stardock.missiles.MissileAmmoProjection;
import com.melvarix.stardock.missiles.MissileBoostMath;
import com.melvarix.stardock.missiles.MissileBoostText;
import com.melvarix.stardock.support.HullmodLog;
import com.melvarix.stardock.support.ShipReaders;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 导弹增压舱：本舰符合资格时导弹最高速度 +30%、加速度 +50%，
 * 并把符合条件的导弹武器最大备弹减半（见 {@link MissileBoostMath#halvedAmmo}）。
 */
public class MissileBoostHullmod extends BaseHullMod {
    public static final String HULLMOD_ID = "star_dock_missile_boost";

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        if (stats == null) {
            return;
        }
        try {
            ShipVariantAPI variant = stats.getVariant();
            // Returns before applyStats, so a null variant neither registers nor removes the
            // bonuses.
            if (variant == null) {
                return;
            }
            String key = id != null ? id : HULLMOD_ID;
            // 按 variant 与 stats 的载货、备弹加成预估资格
            boolean qualifies = MissileAmmoProjection.countAmmoMissiles(variant, stats.getCargoMod(),
                    stats.getMissileAmmoBonus(), baseCargoOf(variant)).qualifies();
            applyStats(stats, key, qualifies);
        } catch (Throwable t) {
            logger().warn("导弹增压舱：登记导弹增益失败，按未装处理", t);
        }
    }

    /** 先撤销本 key 的导弹速度 / 加速度加成，符合资格时再登记。 */
    private static void applyStats(MutableShipStatsAPI stats, String key, boolean qualifies) {
        if (stats == null || key == null) {
            return;
        }
        StatBonus speed = stats.getMissileMaxSpeedBonus();
        StatBonus accel = stats.getMissileAccelerationBonus();
        if (speed == null || accel == null) {
            return;
        }
        // Both are removed first, so repeated calls do not stack and a non-qualifying pass leaves
        // no bonus.
        speed.unmodify(key);
        accel.unmodify(key);
        if (!qualifies) {
            return;
        }
        speed.modifyPercent(key, MissileBoostMath.SPEED_BONUS_PCT);
        accel.modifyPercent(key, MissileBoostMath.ACCEL_BONUS_PCT);
    }

    /** 已登记状态与实际资格不一致时重新登记。 */
    private static void reconcileStats(MutableShipStatsAPI stats, String key, boolean authoritativeQualifies) {
        if (stats == null || key == null) {
            return;
        }
        StatBonus speed = stats.getMissileMaxSpeedBonus();
        // Only the speed entry is checked; applyStats always sets or clears speed and acceleration
        // together.
        boolean registered = speed != null && speed.getPercentBonus(key) != null;
        if (registered == authoritativeQualifies) {
            return;
        }
        applyStats(stats, key, authoritativeQualifies);
    }

    /**
     * 按本舰实例重算最终备弹与资格，校正导弹加成；符合资格且没有载货转备弹时，
     * 把各符合条件的导弹武器最大备弹减半。
     */
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        if (ship == null) {
            return;
        }
        try {
            String key = id != null ? id : HULLMOD_ID;
            ShipVariantAPI variant = ship.getVariant();
            MutableShipStatsAPI stats = ship.getMutableStats();
            // A null stats object gives null cargo and ammo bonuses, which are passed on as they
            // are.
            StatBonus cargo = stats != null ? stats.getCargoMod() : null;
            StatBonus ammo = stats != null ? stats.getMissileAmmoBonus() : null;
            float baseCargo = baseCargoOf(variant);
            List<MissileAmmoProjection.EligibleSlot> eligible = collectEligible(variant, ammo);
            Map<String, WeaponAPI> bySlot = weaponsBySlot(ship);
            // finalAmmo is read by position, alongside eligible.
            int[] finalAmmo = MissileAmmoProjection.projectFinalAmmo(eligible, variant, cargo, ammo, baseCargo);
            // Order matters: projection first, then instance authority, then counting from the
            // same eligible list and finalAmmo array.
            MissileAmmoProjection.applyInstanceAuthority(eligible, finalAmmo, bySlot, variant, ammo);
            MissileAmmoProjection.Counts c = countsOf(eligible, finalAmmo);
            // Reconciled before the early returns below, so the bonuses match qualification even
            // when no halving happens.
            reconcileStats(stats, key, c.qualifies());
            if (!c.qualifies()) {
                return;
            }
            // With cargo-to-ammo present, the speed and acceleration bonuses stay but max ammo is
            // left unchanged.
            if (MissileAmmoProjection.hasCargoToAmmo(variant)) {
                return;
            }
            for (int i = 0; i < eligible.size(); i++) {
                MissileAmmoProjection.EligibleSlot slot = eligible.get(i);
                WeaponAPI weapon = bySlot.get(slot.slotId);
                if (weapon != null && weapon.usesAmmo()) {
                    // The base comes from engineBaseFor rather than the weapon's current max; a
                    // base of 0 or less leaves the weapon as it is.
                    int base = MissileAmmoProjection.engineBaseFor(weapon, slot.slotId, variant, ammo);
                    if (base > 0) {
                        int halved = MissileBoostMath.halvedAmmo(base);
                        weapon.setMaxAmmo(halved);
                        // Current ammo above the new cap is lowered to it, so a full magazine
                        // never exceeds the halved max.
                        if (weapon.getAmmo() > halved) {
                            weapon.setAmmo(halved);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            logger().warn("导弹增压舱：本舰备弹结算失败，按未装处理", t);
        }
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip,
                                          ShipAPI.HullSize hullSize,
                                          ShipAPI ship,
                                          float width,
                                          boolean isForModSpec) {
        MissileBoostText.postDescription(tooltip, ship, width, isForModSpec);
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // Fixed text, not read from MissileBoostMath, so it must be kept in step with
        // SPEED_BONUS_PCT and ACCEL_BONUS_PCT by hand.
        if (index == 0) {
            return "30%"; // 导弹最高速度加成
        }
        if (index == 1) {
            return "50%"; // 导弹加速度加成
        }
        return null;
    }

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        // Always installable; qualification only decides whether the effects apply.
        return true;
    }

    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        return null;
    }

    /**
     * Package-visible wrappers forward to MissileAmmoProjection and AmmoAuthority unchanged.
     */
    static List<MissileAmmoProjection.EligibleSlot> collectEligible(ShipVariantAPI variant, StatBonus ammo) {
        return MissileAmmoProjection.collectEligible(variant, ammo);
    }

    static MissileAmmoProjection.Counts countAmmoMissiles(ShipVariantAPI variant, StatBonus cargo, StatBonus ammo,
            float baseCargo) {
        return MissileAmmoProjection.countAmmoMissiles(variant, cargo, ammo, baseCargo);
    }

    static MissileAmmoProjection.Counts countsOf(List<MissileAmmoProjection.EligibleSlot> slots, int[] finalAmmo) {
        return MissileAmmoProjection.countsOf(slots, finalAmmo);
    }

    static int engineBaseOf(int specMaxAmmo, StatBonus ammo) {
        return AmmoAuthority.engineBaseOf(specMaxAmmo, ammo);
    }

    static boolean qualifiesOn(ShipAPI ship) {
        return MissileAmmoProjection.qualifiesOn(ship);
    }

    private static float baseCargoOf(ShipVariantAPI variant) {
        // Uses the strict variant of the base-cargo read, unlike the idle-mounts tooltip, which
        // calls baseCargoOf.
        return ShipReaders.baseCargoOfStrict(variant);
    }

    private static String displayNameOf(WeaponSpecAPI spec, String fallback) {
        return ShipReaders.displayNameOf(spec, fallback);
    }

    private static Map<String, WeaponAPI> weaponsBySlot(ShipAPI ship) {
        return ShipReaders.weaponsBySlot(ship);
    }

    private static Logger logger() {
        return HullmodLog.of(MissileBoostHullmod.class);
    }
}
