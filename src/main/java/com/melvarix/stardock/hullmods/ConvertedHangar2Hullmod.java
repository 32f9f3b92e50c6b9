/*
 * Adds one fighter bay to the ship's stats when ConvertedHangar2Rules says so, based on whether
 * the hull has base bays and whether converted_hangar is installed. Depending on whether this mod
 * is an S-mod and converted_hangar is present, it also removes the deployment-point increase that
 * converted_hangar brings. All stat work happens before ship creation, under one key built from
 * the hook id, so each pass first removes its own modifier before adding it again. The DP cancel
 * looks for converted_hangar's own supplies mod and a no_dp_increase flag, so it handles that
 * hullmod having run either before or after this one.
 */
package com.melvarix.stardock.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.hullmods.ConvertedHangar;
import com.fs.starfarer.api.util.DynamicStatsAPI;
import com.melvarix.stardock.core.StatKeys;
import com.melvarix.stardock.support.ConvertedHangar2Rules;
import com.melvarix.stardock.support.HullmodLog;
import com.melvarix.stardock.support.ShipReaders;

import org.apache.log4j.Logger;

/**
 * 改装机库2：按 {@link ConvertedHangar2Rules} 裁决是否额外 +1 机库；
 * 规则要求时取消“机库改装”带来的部署点增加。
 */
public class ConvertedHangar2Hullmod extends BaseHullMod {
    /**
     * Used both to build the modifier key and to detect that this hullmod is already on the ship.
     */
    public static final String HULLMOD_ID = "star_dock_converted_hangar_2";

    private static final float BAY_BONUS = 1.0f;
    /**
     * Non-zero so that computeEffective(0) on the flag stat comes out above 0 once this class has
     * set it.
     */
    private static final float FLAG_VALUE = 1.0f;

    private static final Logger LOG = HullmodLog.of(ConvertedHangar2Hullmod.class);

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        if (stats == null) {
            return;
        }
        // Every modifier this class registers uses this key, so later passes can remove exactly
        // their own entries.
        String key = StatKeys.of(id, HULLMOD_ID);
        try {
            ShipVariantAPI variant = variantOf(stats);
            // No ShipAPI exists at this stage, so null is passed and only the variant is searched.
            boolean convertedHangarPresent = ShipReaders.hasHullModAnywhere(null, variant, "converted_hangar");
            // stats 阶段没有 ShipAPI，基础机库数从 stats 的原始值读
            boolean baseFighterBay = hasBaseFighterBay(stats);
            // Runs on every pass even when inactive, so a +1 left by an earlier pass is removed
            // once the rules turn it off.
            applyFighterBay(stats, key, ConvertedHangar2Rules.isActive(baseFighterBay, convertedHangarPresent));
            if (ConvertedHangar2Rules.cancelsConvertedHangarDp(oursIsSMod(stats), convertedHangarPresent)) {
                cancelOnlyDeploymentPoints(stats, key);
            }
        } catch (Throwable t) {
            LOG.warn("[star_dock_hullmods] 改装机库2：本舰 stat 结算失败，本舰按未装处理", t);
        }
    }

    /** 防御式读自己是不是 S-插件（spec 为 null 或判定失败时按未内置处理）。 */
    private boolean oursIsSMod(MutableShipStatsAPI stats) {
        try {
            // spec is the BaseHullMod field, and isSMod is only consulted when it is set.
            return spec != null && isSMod(stats);
        } catch (Throwable t) {
            LOG.warn("[star_dock_hullmods] 改装机库2：S-插件判定失败，按未内置处理", t);
            return false;
        }
    }

    private static void applyFighterBay(MutableShipStatsAPI stats, String key, boolean active) {
        MutableStat bays = stats.getNumFighterBays();
        if (bays == null) {
            return;
        }
        // Removing before adding keeps repeated calls from stacking; for example, 2 base bays with
        // active=true always ends at 3, not 4 or 5.
        bays.unmodify(key);
        if (active) {
            bays.modifyFlat(key, BAY_BONUS);
        }
    }

    /** 读 stats 里的原始机库数是否大于 0。 */
    private static boolean hasBaseFighterBay(MutableShipStatsAPI stats) {
        try {
            MutableStat bays = stats.getNumFighterBays();
            // Rounded, so a base value of 0.4 counts as no bay and 0.6 counts as one.
            return bays != null && Math.round(bays.getBaseValue()) > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 只取消“机库改装”带来的部署点增加。已挂上 no_dp_increase 标志时不动；
     * 原版已跑过（补给 flat 带 converted_hangar）时撤销它的部署点 flat 并挂上标志；
     * 否则用原版公式算出增量，挂上标志，并把同额加到补给与每次部署的 CR 上。
     */
    private void cancelOnlyDeploymentPoints(MutableShipStatsAPI stats, String key) {
        DynamicStatsAPI dynamic = stats.getDynamic();
        if (dynamic == null) {
            return;
        }
        StatBonus dp = dynamic.getMod("deployment_points_mod");
        if (dp == null) {
            return;
        }
        StatBonus flag = dynamic.getMod("converted_hangar_no_dp_increase");
        // Once the flag holds any positive value, the cancellation has already been done, so
        // supplies are not raised a second time.
        if (flag != null && flag.computeEffective(0f) > 0) {
            return;
        }
        MutableStat supplies = stats.getSuppliesToRecover();
        // The presence of a converted_hangar flat entry on supplies is the only sign used to tell
        // that its hook already ran.
        boolean convertedAlreadyRan = supplies != null
                && supplies.getFlatMods().get("converted_hangar") != null;
        if (convertedAlreadyRan) {
            // 原版已跑过：撤销它加的部署点，挂上标志
            dp.unmodifyFlat("converted_hangar");
            if (flag != null) {
                flag.modifyFlat(key, FLAG_VALUE);
            }
            return;
        }
        // 原版没跑：用原版同一公式按载机 OP 算出部署点增量
        int dpMod = ConvertedHangar.computeDPModifier(ConvertedHangar.getFighterOPCost(stats));
        if (dpMod <= 0) {
            return; // 没有需要取消的部署点
        }
        // The flag is set before the supplies and CR changes, so a later pass stops at the check
        // above.
        if (flag != null) {
            flag.modifyFlat(key, FLAG_VALUE);
        }
        if (supplies != null) {
            supplies.modifyFlat(key, dpMod);
        }
        // 每次部署的 CR 消耗按补给增量同比例放大
        FleetMemberAPI member = stats.getFleetMember();
        if (member != null && member.getHullSpec() != null) {
            float suppliesPerDeployment = member.getHullSpec().getSuppliesToRecover();
            if (suppliesPerDeployment > 0) {
                // The CR cost per deployment rises by the same ratio as supplies; for example,
                // dpMod 4 on a hull with 8 supplies per deployment gives a multiplier of 1.5. The
                // >0 guard avoids dividing by zero.
                stats.getCRPerDeploymentPercent().modifyMult(key, 1f + dpMod / suppliesPerDeployment);
            }
        }
    }

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        return getUnapplicableReason(ship) == null;
    }

    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        try {
            // Missing ship data is treated as applicable rather than blocking.
            if (ship == null || ship.getVariant() == null || ship.getHullSpec() == null) {
                return null;
            }
            ShipVariantAPI variant = ship.getVariant();
            // Once installed, the mod always counts as applicable, so it is not flagged invalid
            // afterwards.
            if (ShipReaders.hasHullModAnywhere(ship, variant, HULLMOD_ID)) {
                return null;
            }
            boolean frigate = ship.isFrigate();
            boolean baseFighterBay = ship.getHullSpec().getFighterBays() > 0;
            boolean convertedHangarPresent = ShipReaders.hasHullModAnywhere(ship, variant, "converted_hangar");
            if (ConvertedHangar2Rules.canInstall(frigate, baseFighterBay, convertedHangarPresent)) {
                return null;
            }
            // The reason text depends only on hull size: a failing non-frigate gets the no-bays
            // message, and any failing frigate gets the frigate message.
            if (!frigate) {
                return "本舰没有基础机库，也没有安装“机库改装”；本船插只对这两类舰船生效。";
            }
            return "护卫舰没有足够的空间容纳这个机库；“机库改装”也不能装在护卫舰上。";
        } catch (Throwable t) {
            LOG.warn("[star_dock_hullmods] 改装机库2：适用性检查失败，按不可装处理", t);
            return "暂时无法确认本舰是否适用该船插。";
        }
    }

    /**
     * Null on failure is passed straight to hasHullModAnywhere in the stats hook.
     */
    private static ShipVariantAPI variantOf(MutableShipStatsAPI stats) {
        try {
            return stats.getVariant();
        } catch (Throwable t) {
            return null;
        }
    }
}
