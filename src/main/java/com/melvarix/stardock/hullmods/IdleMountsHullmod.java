/*
 * Turns a ship's empty weapon slots into extra cargo capacity. countEmptySlots walks the hull's
 * slots and sorts each countable empty one into large, medium or small, and Counts.bonus hands
 * those counts to IdleMountsMath. The before-creation hook registers the result as a flat cargo
 * bonus under the hook id. The after-creation hook recounts from the ship's variant and only logs
 * if the registered value differs. The tooltip shows the same counts, with cargo per size and the
 * ship's total cargo. Read failures fall back to zero slots, or to a skipped slot, rather than
 * throwing out of the scan.
 */
package com.melvarix.stardock.hullmods;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.impl.hullmods.BaseLogisticsHullMod;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.melvarix.stardock.emptyslots.IdleMountsMath;
import com.melvarix.stardock.support.HullmodLog;
import com.melvarix.stardock.support.ShipReaders;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 闲置挂架：本舰每个可计入且没装武器的武器槽按大 / 中 / 小折算成额外载货量；
 * 具体数值在 {@link com.melvarix.stardock.emptyslots.IdleMountsMath#bonusFor} 里。
 */
public class IdleMountsHullmod extends BaseLogisticsHullMod {
    /**
     * Also the fallback modifier key when the hook id is null, and the id checked to keep an
     * installed copy applicable.
     */
    public static final String HULLMOD_ID = "star_dock_idle_mounts";

    /** 本舰空槽按尺寸的计数。 */
    static final class Counts {
        final int large;
        final int medium;
        final int small;
        final int skipped; // 不计入的槽：不可计入、尺寸未知或读取出错

        Counts(int large, int medium, int small, int skipped) {
            this.large = large;
            this.medium = medium;
            this.small = small;
            this.skipped = skipped;
        }

        /**
         * Excludes skipped, so a ship whose only empty slots are non-countable shows "no effect"
         * in the tooltip.
         */
        int total() {
            return large + medium + small;
        }

        /**
         * Recomputed on each call from the three size counts.
         */
        int bonus() {
            return IdleMountsMath.bonusFor(large, medium, small);
        }
    }

    /** 按本舰空槽登记载货量加成。 */
    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        if (stats == null) {
            return;
        }
        try {
            // The after hook uses the same fallback, so both hooks look up the same key.
            String key = id != null ? id : HULLMOD_ID;
            // A null variant or unreadable hull gives zero counts, so the bonus removed below is
            // not re-added.
            Counts c = countEmptySlots(stats.getVariant());
            StatBonus cargoMod = stats.getCargoMod();
            // 先撤销再登记，重复调用不叠加
            cargoMod.unmodifyFlat(key);
            // With a zero bonus nothing is registered, so filling the last empty slot removes the
            // earlier bonus instead of leaving it stale.
            if (c.bonus() > 0) {
                cargoMod.modifyFlat(key, c.bonus());
            }
        } catch (Throwable t) {
            logger().warn("闲置挂架：载货量加成失败，按未装处理", t);
        }
    }

    /**
     * 只核对加成是否已登记到本舰的载货量上，与预期不符时记日志，不补登。
     */
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        if (ship == null) {
            return;
        }
        try {
            String key = id != null ? id : HULLMOD_ID;
            // Recounted from the ship's variant; a slot change between the two hooks shows up as a
            // mismatch in the log.
            Counts c = countEmptySlots(ship.getVariant());
            StatBonus cargoMod = ship.getMutableStats().getCargoMod();
            // 读不到本条加成时按 0 处理
            float applied = 0f;
            MutableStat.StatMod mine = cargoMod.getFlatBonus(key);
            if (mine != null) {
                applied = mine.value;
            }
            // 容差 0.5 防浮点误差
            if (Math.abs(applied - c.bonus()) > 0.5f) {
                logger().warn("闲置挂架：加成没有落到载货量上（本条 " + (int) applied + "，期望 " + c.bonus()
                        + "）—— before 钩子可能没跑到，本舰按未装处理");
            }
        } catch (Throwable t) {
            logger().warn("闲置挂架：结算日志失败（不影响加成）", t);
        }
    }

    /**
     * 动态反馈：本舰各尺寸空槽数与折算的载货量，以及本舰基础与当前载货量。
     * 没有空槽时用负面色提示本船插没有效果。
     */
    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize,
                                          ShipAPI ship, float width, boolean isForModSpec) {
        if (ship == null || isForModSpec) {
            return;
        }
        Counts c = countEmptySlots(ship.getVariant());
        // Only countable empty slots count here; skipped slots alone still lead to the no-effect
        // line.
        if (c.total() == 0) {
            tooltip.addPara("本舰没有空置的武器槽 —— 本船插没有任何效果。",
                    Misc.getNegativeHighlightColor(), 10f);
            return;
        }
        // Each size's figure is its count multiplied by the matching IdleMountsMath weight, while
        // the total shown is bonus().
        tooltip.addPara(
                "本舰空槽：大 %s 个（%s）、中 %s 个（%s）、小 %s 个（%s），合计载货量 %s。",
                10f, Misc.getHighlightColor(),
                String.valueOf(c.large), "+" + (c.large * IdleMountsMath.WEIGHT_LARGE),
                String.valueOf(c.medium), "+" + (c.medium * IdleMountsMath.WEIGHT_MEDIUM),
                String.valueOf(c.small), "+" + (c.small * IdleMountsMath.WEIGHT_SMALL),
                "+" + c.bonus());
        // 第二行：本舰的总载货量，含其它来源的加成
        float baseCargo = baseCargoOf(ship);
        // computeEffective applies every cargo modifier on the ship, not only this one, to the
        // base value.
        float now = ship.getMutableStats().getCargoMod().computeEffective(baseCargo);
        tooltip.addPara("本舰载货量：基础 %s，现在 %s（含其它船插与技能的加成）。",
                5f, Misc.getHighlightColor(),
                String.valueOf((int) baseCargo),
                String.valueOf((int) now));
    }

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        return getUnapplicableReason(ship) == null;
    }

    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        // Unlike the other checks, a null ship gets a reason, which makes it not applicable.
        if (ship == null) {
            return "无法判定该舰。";
        }
        // Already installed is always applicable; otherwise BaseLogisticsHullMod's rules decide.
        if (ShipReaders.hasHullModAnywhere(ship, ship.getVariant(), HULLMOD_ID)) {
            return null;
        }
        return super.getUnapplicableReason(ship);
    }

    /**
     * 扫本舰所有武器槽：可计入（{@link IdleMountsMath#isCountableSlot}）且为空
     * （{@link IdleMountsMath#isEmptySlot}）的槽按大 / 中 / 小计数。
     * 不可计入、尺寸未知或读取出错的槽记入 skipped。
     */
    static Counts countEmptySlots(ShipVariantAPI variant) {
        int large = 0;
        int medium = 0;
        int small = 0;
        int skipped = 0;
        if (variant == null) {
            return new Counts(0, 0, 0, 0);
        }
        ShipHullSpecAPI hull = null;
        try {
            hull = variant.getHullSpec();
        } catch (Throwable ignored) {
            // 读不到 hullSpec 时按无空槽处理
        }
        List<WeaponSlotAPI> slots = null;
        if (hull != null) {
            try {
                slots = hull.getAllWeaponSlotsCopy();
            } catch (Throwable ignored) {
                // 读不到槽位列表时按无空槽处理
            }
        }
        if (slots == null) {
            return new Counts(0, 0, 0, 0);
        }
        for (WeaponSlotAPI slot : slots) {
            if (slot == null) {
                continue;
            }
            try {
                // Countability is checked before emptiness, so a non-countable slot is skipped
                // whether or not it holds a weapon.
                boolean countable = IdleMountsMath.isCountableSlot(
                        slot.isDecorative(),
                        slot.isSystemSlot(),
                        slot.isBuiltIn(),
                        slot.getWeaponType());
                if (!countable) {
                    skipped++;
                    continue;
                }
                // The weapon id fitted at this slot's id decides emptiness.
                boolean empty = IdleMountsMath.isEmptySlot(
                        variant.getWeaponId(slot.getId()));
                // Occupied slots are neither counted nor skipped.
                if (!empty) {
                    continue;
                }
                switch (slot.getSlotSize()) {
                    case LARGE:  large++;   break;
                    case MEDIUM: medium++;  break;
                    case SMALL:  small++;   break;
                    // Any size outside the three cases is skipped rather than counted.
                    default:     skipped++;
                }
            } catch (Throwable ignored) {
                // 单槽出错不影响其它槽，本槽记入 skipped
                skipped++;
            }
        }
        return new Counts(large, medium, small, skipped);
    }

    private static float baseCargoOf(ShipAPI ship) {
        return ShipReaders.baseCargoOf(ship);
    }

    private static String hullIdOf(ShipAPI ship) {
        return ShipReaders.hullIdOf(ship);
    }

    /**
     * A logger is fetched through HullmodLog on each call, with no cached field.
     */
    private static Logger logger() {
        return HullmodLog.of(IdleMountsHullmod.class);
    }
}
