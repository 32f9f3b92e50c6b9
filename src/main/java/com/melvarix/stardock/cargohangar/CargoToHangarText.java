/*
 * Builds the tooltip for the cargo-to-hangar hull mod from a precomputed CargoToHangarPlan,
 * writing nothing for the mod-spec view or when the tooltip or ship is null. With no planned decks
 * it prints a single warning, choosing between the unsupported-roles and no-loaded-hangars
 * messages. Otherwise it prints a summary, explanatory paragraphs, one table row per fighter type
 * and an optional count of unsupported-role wings. Every figure comes from the plan except the
 * hangar count, which CargoToHangarPlanner.deckWingIds reads from the variant.
 */
package com.melvarix.stardock.cargohangar;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

/**
 * 货船改机库船插的说明区文案。isForModSpec=true 时不输出。
 */
public final class CargoToHangarText {

    private CargoToHangarText() {}

    public static void append(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship,
                              float width, boolean isForModSpec, CargoToHangarPlan plan) {
        if (tooltip == null || ship == null || isForModSpec) return;
        Color hl = Misc.getHighlightColor();
        Color bd = Misc.getTextColor();

        // plan must be non-null; it is read without a check.
        if (plan.deckCount <= 0) {
            // With no decks, any unsupported-role wing selects this message instead of the
            // no-hangar one.
            if (plan.unsupportedRoleCount() > 0) {
                // 机库挂的联队角色都不受支持
                tooltip.addPara("本舰的舰载机机库角色都不受引擎的装配点数接口支持"
                        + "（只有战斗机、轰炸机、截击机、支援机能用本船插）——"
                        + " 本船插没有任何效果。", Misc.getNegativeHighlightColor(), 10f);
                return;
            }
            tooltip.addPara("本舰没有挂着舰载机的机库 —— 本船插没有任何效果"
                            + "（机库数不变，也不收任何代价）。",
                    Misc.getNegativeHighlightColor(), 10f);
            return;
        }

        // 概要
        tooltip.addPara("本舰挂着舰载机的机库 %s 个，它们上面共有 %s 种舰载机；本船插把基础载货量 %s "
                        + "按“种”平分（每 1 种分到 %s），每种各自换算成舰载机、各自按一个联队编制分成几组。",
                10f, hl,
                String.valueOf(CargoToHangarPlanner.deckWingIds(ship.getVariant()).size()),
                String.valueOf(plan.typeCount()),
                String.valueOf((int) plan.baseCargo),
                String.valueOf((int) plan.cargoPerType));

        tooltip.addPara("“内置机库”是本船插自己加的机库：多出来的战机按一个联队编制分一组，"
                        + "分出来的那一组就开一块内置机库 —— 本舰的机库数因此变成 "
                        + "船体声明的机库数 + 内置机库数，多出来的那几块排在机库栏最前面"
                        + "（你自己挂的那些联队之前），装配界面看得见、也点得到。",
                3f, bd);

        tooltip.addPara("整舰最多只加 4 块内置机库（全机型合计）：多机型时在这些机型之间均分；"
                        + "某一型用不完的份额会转给还没拿够的机型，再由它们均分。",
                3f, bd);

        tooltip.addPara("每块内置机库自带一个这一型的战机联队（满编那块就是原版那一型，不满编那块"
                        + "用同型、架数更少的联队），你不用自己挂；它在战斗里的放飞与补充跟真机库完全一样。",
                3f, bd);

        tooltip.addPara("换算：每 1 种舰载机分到 载货 ÷ 种数，再除以（该型联队装配点 ÷ 该型"
                        + "联队架数 × 系数）得出该型能多生成几架（小数舍弃）；再按 增加架数 ÷ 该型联队的"
                        + "标准编制 向上取整 得到该型分成几组，不足一个满编制的余数**单独算一组**"
                        + "（例：阔剑增加 4 架，就是 2 组 —— 3 架 + 1 架）。",
                3f, bd);

        tooltip.addSectionHeading("各机型明细", Alignment.MID, 10f);
        // Width minus 20, with 400 used when width is not positive, floored at 240; e.g. width 300
        // gives 280, width 0 gives 380, width 200 gives 240.
        float tableWidth = Math.max(240f, (width > 0f ? width : 400f) - 20f);
        // COL fractions sum to 1.0, so the five columns fill tableWidth exactly.
        tooltip.beginTable(Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(),
                Misc.getBrightPlayerColor(), 22f,
                "舰载机", tableWidth * COL[0],
                "每架装配点", tableWidth * COL[1],
                "本船插增加", tableWidth * COL[2],
                "内置机库", tableWidth * COL[3],
                "编成分组", tableWidth * COL[4]);
        for (int typeIndex = 0; typeIndex < plan.typeCount(); typeIndex++) {
            String name = plan.wings.isEmpty() ? "?" : nameOfType(plan, typeIndex);
            int added = plan.addedFightersOf(typeIndex);
            int decks = plan.builtInDecksOf(typeIndex);
            // Rows without built-in decks use the body colour, show "不加", and leave the grouping
            // cell empty.
            tooltip.addRow(
                    Alignment.MID, bd, name,
                    Alignment.MID, bd,
                    Misc.getRoundedValueOneAfterDecimalIfNotWhole(plan.opCostOfType(typeIndex)),
                    Alignment.MID, hl,
                    "+" + added + " 架",
                    Alignment.MID, decks > 0 ? hl : bd,
                    decks > 0 ? decks + " 个" : "不加",
                    Alignment.MID, bd,
                    decks > 0 ? plan.breakDownOf(typeIndex) : "");
        }
        tooltip.addTable("（本舰没有挂着舰载机的机库）", 0, 10f);

        tooltip.addPara("本件不收任何代价：不扣载货、不增加必要船员与每月维护、不占额外装配点；"
                        + "本件自身的装配点成本为 0。",
                10f, bd);

        int unsupported = plan.unsupportedRoleCount();
        if (unsupported > 0) {
            tooltip.addPara("另有 %s 个机库挂的是角色不受支持的联队（只有战斗机、轰炸机、截击机、"
                            + "支援机能用本船插），它们不参与载货分摊，也不会多给战机。",
                    3f, Misc.getNegativeHighlightColor(), String.valueOf(unsupported));
        }
    }

    /** 「种」的展示名：取该种的代表联队名（同型取第一个即可）；找不到退 id。 */
    private static String nameOfType(CargoToHangarPlan plan, int typeIndex) {
        // Out-of-range indices and null ids give "?"; the first wing with a matching id supplies
        // the name, and a null or empty name falls back to the id.
        String id = typeIndex < plan.typeIds.size() ? plan.typeIds.get(typeIndex) : null;
        if (id == null) return "?";
        for (WingPlan w : plan.wings) {
            if (w != null && id.equals(w.wingId)) {
                return (w.wingName != null && !w.wingName.isEmpty()) ? w.wingName : id;
            }
        }
        return id;
    }

    private static final float[] COL = { 0.16f, 0.16f, 0.20f, 0.16f, 0.32f };   // 表格列宽占比
}
