/*
 * Converts cargo into hangar bays. Each pass gets a plan from CargoToHangarPlanner and writes it
 * through CargoToHangarStats. The before-creation hook first reattaches built-in decks recorded on
 * the variant, then plans and applies. The after-creation hook plans and applies again from the
 * live ship's stats, and the tooltip builds its text from a plan made the same way. Opening the
 * refit picker and checking applicability both reclaim stale built-in decks first, and log output
 * is throttled through one static signature shared by all ships.
 */
package com.melvarix.stardock.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.melvarix.stardock.cargohangar.BuiltInDecks;
import com.melvarix.stardock.cargohangar.CargoToHangarMath;
import com.melvarix.stardock.cargohangar.CargoToHangarPlan;
import com.melvarix.stardock.cargohangar.CargoToHangarPlanner;
import com.melvarix.stardock.cargohangar.CargoToHangarPlannerText;
import com.melvarix.stardock.cargohangar.CargoToHangarRules;
import com.melvarix.stardock.cargohangar.CargoToHangarStats;
import com.melvarix.stardock.cargohangar.CargoToHangarText;
import com.melvarix.stardock.core.Formatting;
import com.melvarix.stardock.core.StatKeys;
import com.melvarix.stardock.support.HullmodLog;

import org.apache.log4j.Logger;

public class CargoToHangarHullmod extends BaseHullMod {

    /**
     * The ammo mod's exclusivity check reads this id, and the guard also uses it as its stat key.
     */
    public static final String HULLMOD_ID = "star_dock_cargo_to_hangar";

    /** 上一次写日志的算账指纹；同一格局只记一次，不刷屏。重算照旧每轮做。 */
    private static volatile String lastLoggedSignature = null;

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        if (stats == null) return;
        // Both hooks derive the key through keyOf, so the after pass writes under the same key as
        // the before pass.
        String statKey = keyOf(id);
        try {
            ShipVariantAPI variant = stats.getVariant();
            // 按 variant 里的记录重挂内置机库。
            BuiltInDecks.reattachFromVariant(variant);
            CargoToHangarPlan plan = CargoToHangarPlanner.planFor(variant, stats);
            applyStatEffects(stats, statKey, plan);
        } catch (Throwable t) {
            logger().warn("货舱改机库：本舰 stat 结算失败，按未装处理", t);
        }
    }

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        if (ship == null) return;
        String statKey = keyOf(id);
        try {
            MutableShipStatsAPI stats = ship.getMutableStats();
            // Without mutable stats there is nothing to write to, so the after pass does nothing.
            if (stats == null) return;
            // 舰船生成后按同一套算账再重算一遍，兜底 before 钩子没跑到的进场路径。
            CargoToHangarPlan plan = CargoToHangarPlanner.planFor(ship.getVariant(), stats);
            applyStatEffects(stats, statKey, plan);
        } catch (Throwable t) {
            logger().warn("货舱改机库：after 钩子重算失败（不影响 before 钩子已写入的值）", t);
        }
    }

    /** 不影响 OP 成本。 */
    @Override
    public boolean affectsOPCosts() {
        return false;
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship,
                                          float width, boolean isForModSpec) {
        try {
            if (tooltip == null || ship == null) return;
            // The mod-spec view shows no extra section, so a plan is only computed for an actual
            // ship.
            if (isForModSpec) return;
            // 描述框与 stat 用同一份算账。
            CargoToHangarPlan plan = CargoToHangarPlanner.planFor(ship.getVariant(), ship.getMutableStats());
            CargoToHangarText.append(tooltip, hullSize, ship, width, isForModSpec, plan);
        } catch (Throwable t) {
            logger().warn("货舱改机库：描述框结算失败（只是显示问题）", t);
        }
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        switch (index) {
            // Index 0 fills the description's first placeholder with CARGO_UNITS_PER_OP formatted
            // by trim1; any other index yields null.
            case 0: return Formatting.trim1(CargoToHangarMath.CARGO_UNITS_PER_OP);
            default: return null;
        }
    }

    @Override
    public boolean showInRefitScreenModPickerFor(ShipAPI ship) { revertStaleDecks(); return true; }

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        revertStaleDecks();                    // 先收回残留内置机库，再判适用性
        return getUnapplicableReason(ship) == null;
    }

    /** 收回残留内置机库；失败交给兜底脚本重试。 */
    private static void revertStaleDecks() {
        try {
            BuiltInDecks.revertStaleInstalls();
        } catch (Throwable t) {
            logger().warn("货舱改机库：卸装时收回内置机库失败（兜底脚本会重试）", t);
        }
    }

    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        // All rule checks live in CargoToHangarRules, and a null from it means the ship is
        // applicable.
        return CargoToHangarRules.unapplicableReason(ship);  // 唯一判定源
    }

    // ---- 内部 ----

    private static void applyStatEffects(MutableShipStatsAPI stats, String statKey,
            CargoToHangarPlan plan) {
        if (stats == null) return;
        ShipVariantAPI variant = stats.getVariant();
        CargoToHangarStats.Applied applied = CargoToHangarStats.apply(stats, statKey, plan);
        // A null result from apply skips logging entirely.
        if (applied == null) return;
        // 重算每轮照做；指纹相同不重复记日志。
        String signature = CargoToHangarPlannerText.signatureOf(variant, plan);
        // The signature is shared by every ship, so two ships with different layouts alternating
        // through here log on each switch.
        if (!signature.equals(lastLoggedSignature)) {
            lastLoggedSignature = signature;
            logger().info(CargoToHangarPlannerText.passLine(variant, plan, applied));
        }
    }

    private static String keyOf(String id) {
        return StatKeys.of(id, HULLMOD_ID);
    }

    private static Logger logger() {
        return HullmodLog.of(CargoToHangarHullmod.class);
    }
}
