/*
 * Builds the tooltip for the cargo-to-ammo hullmod. It collects the eligible weapons and works out
 * the cargo capacity without this hullmod's own "star_dock_cargo_to_ammo" modifier. It then prints
 * a summary line and a table with one row per weapon, where each row gets an equal share of that
 * cargo from CargoToAmmoMath.bonusForWeapon.
 */
package com.melvarix.stardock.cargoammo;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.melvarix.stardock.support.ShipReaders;

import java.awt.Color;
import java.util.List;

/** Tooltip text for the cargo→ammo hullmod. */
public final class CargoToAmmoText {

    private CargoToAmmoText() {}

    /** Per eligible weapon, its damage per shot and the extra ammo it gets from the cargo. */
    public static void postDescription(TooltipMakerAPI tooltip, ShipAPI ship, float width, boolean isForModSpec) {
        // Nothing is written for the mod-spec tooltip, or when the tooltip or ship is null.
        if (tooltip == null || ship == null || isForModSpec) return;

        Color hl = Misc.getHighlightColor();
        Color txt = Misc.getTextColor();

        List<CargoAmmoConversion.CargoSlot> eligible =
                CargoAmmoConversion.collectEligible(ship.getVariant());

        if (eligible.isEmpty()) {
            tooltip.addPara("本舰没有符合条件的武器 —— 本船插没有任何效果。",
                    Misc.getNegativeHighlightColor(), 10f);
            return;
        }

        // Cargo without this hullmod's own modifier.
        float cargoBefore = CargoToAmmoMath.cargoExcludingOwn(
                ship.getMutableStats() != null ? ship.getMutableStats().getCargoMod() : null,
                ShipReaders.baseCargoOf(ship), "star_dock_cargo_to_ammo");

        // The reduced cargo is shown as the fixed text "0" rather than read from the ship's stats.
        tooltip.addPara("本舰有效武器 %s 台；减载前最终载货量 %s；载货量已降为 %s。",
                10f, hl,
                String.valueOf(eligible.size()),
                String.valueOf((int) cargoBefore),
                "0");

        tooltip.addSectionHeading("备弹转换明细", Alignment.MID, 10f);
        // Column width example: a width of 0 falls back to 400 - 20 = 380, and a width of 150
        // gives 130, which is raised to the minimum of 200. The columns split that width 50/25/25.
        float cw = Math.max(200f, (width > 0f ? width : 400f) - 20f);
        tooltip.beginTable(Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(),
                Misc.getBrightPlayerColor(), 20f,
                "武器",     cw * 0.5f,
                "每发伤害", cw * 0.25f,
                "增加弹药", cw * 0.25f);
        for (CargoAmmoConversion.CargoSlot s : eligible) {
            // Worked example: 600 cargo shared by 3 weapons gives 200 per weapon. A 50-damage
            // weapon is priced at the 100 floor, so it gets 200 / 1 = +200. A 400-damage weapon
            // gets 200 / 4 = +50.
            int bonus = CargoToAmmoMath.bonusForWeapon(cargoBefore, eligible.size(), s.damagePerShot);
            tooltip.addRow(
                    Alignment.MID, txt, s.name,
                    Alignment.MID, hl, String.valueOf((int) s.damagePerShot),
                    Alignment.MID, hl, "+" + bonus);
        }
        tooltip.addTable("（无）", 0, 10f);
    }
}
