/*
 * Adds the ship-specific missile part of the hullmod tooltip. It runs the same collect, project,
 * instance-override and count steps as MissileAmmoProjection.qualifiesOn, but without its
 * exception guard. It then writes either a negative line, or the qualifying count with per-slot
 * before-and-after amounts.
 */
package com.melvarix.stardock.missiles;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.melvarix.stardock.support.ShipReaders;

import java.util.ArrayList;
import java.util.List;

/**
 * 导弹备弹减半的说明文字。
 *
 * <p>纯展示：取本舰合格槽位，经 {@link MissileAmmoProjection} 投影每槽最终备弹（含货仓加成），
 * 合格时列出每槽减半前后的备弹，否则提示本船插无效。
 */
public final class MissileBoostText {

    /** 明细最多列出的槽位数。 */
    private static final int DETAIL_MAX = 8;

    private MissileBoostText() {}

    /** 在船插说明末尾追加本舰导弹备弹情况。 */
    public static void postDescription(TooltipMakerAPI tooltip, ShipAPI ship, float width, boolean isForModSpec) {
        if (tooltip == null || ship == null) return;
        // The generic mod-spec tooltip has no specific ship, so nothing is added.
        if (isForModSpec) return;
        ShipVariantAPI variant = ship.getVariant();
        MutableShipStatsAPI stats = ship.getMutableStats();
        // Missing stats pass null bonuses down instead of stopping here.
        StatBonus cargoBonus = stats != null ? stats.getCargoMod() : null;
        StatBonus ammoBonus = stats != null ? stats.getMissileAmmoBonus() : null;
        List<MissileAmmoProjection.EligibleSlot> missiles =
            MissileAmmoProjection.collectEligible(variant, ammoBonus);
        int[] finalAmmo = MissileAmmoProjection.projectFinalAmmo(
            missiles, variant, cargoBonus, ammoBonus, ShipReaders.baseCargoOfStrict(variant));
        MissileAmmoProjection.applyInstanceAuthority(
            missiles, finalAmmo, ShipReaders.weaponsBySlot(ship), variant, ammoBonus);
        MissileAmmoProjection.Counts c = MissileAmmoProjection.countsOf(missiles, finalAmmo);

        if (!c.qualifies()) {
            tooltip.addPara("本舰没有合格导弹武器（需要所有导弹武器的备弹都不少于 2 发），本船插没有任何效果。",
                Misc.getNegativeHighlightColor(), 10f);
            return;
        }
        // The count covers every qualifying slot, while the detail text is capped, so ten slots
        // show 10 but only eight entries.
        tooltip.addPara("本舰 %s 台导弹武器备弹减半（%s）。",
            10f, Misc.getHighlightColor(),
            String.valueOf(c.ammoMissileCount),
            detailTextOf(missiles, finalAmmo));
    }

    /**
     * 逐槽列出“由 x 发降为 y 发”，只列备弹大于 0 的槽位，最多 {@value #DETAIL_MAX} 条。
     */
    private static String detailTextOf(List<MissileAmmoProjection.EligibleSlot> missiles, int[] finalAmmo) {
        int len = missiles.size();
        List<String> parts = new ArrayList<String>();
        // Walks the list and array in step and stops after DETAIL_MAX entries, keeping slot order.
        for (int i = 0; i < len && i < finalAmmo.length && parts.size() < DETAIL_MAX; i++) {
            int projected = finalAmmo[i];
            if (projected <= 0) continue;
            parts.add("\u7531 " + projected + " \u53d1\u964d\u4e3a "
                + MissileBoostMath.halvedAmmo(projected) + " \u53d1");
        }
        return parts.isEmpty() ? "\uff08\u65e0\uff09" : String.join("\u3001", parts);
    }
}
