/*
 * Formats a CargoToHangarPlan as readable text. passLine assembles one line from the variant, the
 * plan and the applied stat result. That line embeds typeDetailOf for a per-type summary and
 * detailOf for a per-deck listing capped at DETAIL_LIMIT entries. signatureOf gives a compact
 * pipe-joined key of the plan's counts.
 */
package com.melvarix.stardock.cargohangar;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.melvarix.stardock.core.Formatting;
import com.melvarix.stardock.support.ShipReaders;

public final class CargoToHangarPlannerText {

    public static final int DETAIL_LIMIT = 8;

    private CargoToHangarPlannerText() {
    }

    /**
     * Cargo values are truncated to int, so plans that differ only in fractional cargo produce the
     * same signature.
     */
    public static String signatureOf(ShipVariantAPI variant, CargoToHangarPlan plan) {
        return ShipReaders.shipLabelOf(variant) + "|" + plan.deckCount + "|"
                + plan.totalDeckCount + "|" + plan.typeCount() + "|"
                + (int) plan.baseCargo + "|" + (int) plan.cargoPerType + "|"
                + plan.totalExtra();
    }

    public static String passLine(ShipVariantAPI variant, CargoToHangarPlan plan,
                           CargoToHangarStats.Applied applied) {
        int hullBays = CargoToHangarPlanner.hullBaysOf(variant);
        // The built-in deck count comes from the applied result, not the plan. Without one it
        // reads as 0, and the bays reading shows a placeholder.
        int builtIn = applied == null ? 0 : applied.builtInDecks;
        StringBuilder sb = new StringBuilder(512);
        sb.append("货舱改机库[").append(ShipReaders.shipLabelOf(variant)).append("]：");
        // The player deck count is recomputed from the variant, so it counts fitted decks even
        // though the plan holds one player entry per type.
        sb.append("玩家机库（挂 LPC）").append(CargoToHangarPlanner.deckWingIds(variant).size()).append(" 个")
                .append("（船体声明 ").append(hullBays).append(" 个机库位）")
                .append(" ⇒ 内置机库 ").append(builtIn).append(" 个，").append("**排在内置段（玩家联队之前）**")
                .append("（机库数 ").append(hullBays).append(" → ").append(plan.totalDeckCount)
                .append(builtIn > 0 ? "，已写入机库数 stat" : "，本轮没写（内置机库 0 个）")
                .append("，不还原）").append("；上面有 ").append(plan.typeCount()).append(" 种舰载机")
                .append("；基础载货 ").append((int) plan.baseCargo)
                .append("（hullSpec.getCargo）；每种机型分到 ").append((int) plan.cargoPerType)
                .append(" 载货").append("；按机型 ")
                .append(typeDetailOf(plan)).append("；逐机库 ")
                .append(detailOf(plan, DETAIL_LIMIT)).append("；机库数读数 ")
                .append(applied == null ? "（无）" : applied.baysReading);
        return sb.toString();
    }

    public static String detailOf(CargoToHangarPlan plan, int limit) {
        StringBuilder sb = new StringBuilder();
        // The limit bounds the entries examined, so null entries still use up slots; a longer list
        // gets an ellipsis appended.
        for (int i = 0; i < plan.wings.size() && i < limit; i++) {
            WingPlan w = plan.wings.get(i);
            if (w == null) continue;
            if (sb.length() > 0) sb.append(' ');
            if (w.added) sb.append("[内置]");
            // Built-in decks show only their fighter count, while player wings show
            // base+extra=deployLimit().
            if (w.added) {
                sb.append(w.wingName).append(' ').append(w.base).append(" 架");
            } else {
                sb.append(w.wingName).append(' ')
                        .append(w.base).append('+').append(w.extra)
                        .append('=').append(w.deployLimit());
            }
            sb.append("(op 基数 ").append(Formatting.round1(w.opCost)).append(')');
        }
        if (plan.wings.size() > limit) sb.append(" …");
        return sb.length() > 0 ? sb.toString() : "（无）";
    }

    public static String typeDetailOf(CargoToHangarPlan plan) {
        StringBuilder sb = new StringBuilder();
        for (int t = 0; t < plan.typeCount(); t++) {
            if (sb.length() > 0) sb.append('；');
            String id = t < plan.typeIds.size() ? plan.typeIds.get(t) : null;
            FighterWingSpecAPI spec = null;
            try {
                // The spec is looked up again by id; if that fails, displayNameOf falls back to
                // the id itself.
                spec = id != null ? Global.getSettings().getFighterWingSpec(id) : null;
            } catch (Throwable ignored) {
            }
            sb.append(CargoToHangarPlanner.displayNameOf(spec, id))
                    .append(" +").append(plan.addedFightersOf(t)).append(" 架");
            // Types with no built-in deck get a fixed note instead of a count and breakdown.
            int decks = plan.builtInDecksOf(t);
            if (decks > 0) {
                sb.append(" ⇒ 内置机库 ").append(decks).append(" 个（")
                        .append(plan.breakDownOf(t)).append("）");
            } else {
                sb.append(" ⇒ 不开内置机库");
            }
        }
        return sb.length() > 0 ? sb.toString() : "（无）";
    }

}
