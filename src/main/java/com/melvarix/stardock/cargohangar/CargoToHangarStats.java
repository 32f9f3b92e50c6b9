/*
 * Applies a CargoToHangarPlan to a ship's mutable stats. It lays built-in decks through
 * BuiltInDecks from the plan's added wing ids, then raises the fighter-bay stat by the number
 * actually laid, using one flat modifier under the caller's key. apply removes the previous
 * modifier under that key first, so repeated calls do not stack. After stats pass the null check,
 * each path returns an Applied holding the deck count read back from the variant and a text
 * reading of the bay stat.
 */
package com.melvarix.stardock.cargohangar;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipVariantAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * 把 CargoToHangarPlan 落到 stats：按计划铺内置机库（见 {@link BuiltInDecks}），
 * 并在本船修改段上给机库数 +N（stats 层 modifyFlat）。
 */
public final class CargoToHangarStats {

    private CargoToHangarStats() {}

    /**
     * 给机库数加上内置机库数（本船修改段 modifyFlat）。
     * @return 是否真的加上了（stats 或机库 stat 为空、增量不为正则否）
     */
    public static boolean raiseBaysForCreation(MutableShipStatsAPI stats, String key, int addedDecks) {
        // A zero or negative increase changes nothing and reports false.
        if (stats == null || addedDecks <= 0) return false;
        try {
            if (stats.getNumFighterBays() == null) return false;
            stats.getNumFighterBays().modifyFlat(key, addedDecks);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /** 撤销本船修改段对机库数的修改；未修改过也安全。 */
    public static void clearBays(MutableShipStatsAPI stats, String key) {
        if (stats == null) return;
        try {
            if (stats.getNumFighterBays() != null) stats.getNumFighterBays().unmodify(key);
        } catch (Throwable ignored) {}
    }

    /** 机库 stat 当前读数（诊断用，返回可读串）。 */
    private static String baysReading(MutableShipStatsAPI stats, String key) {
        if (stats == null) return "stats=null";
        try {
            if (stats.getNumFighterBays() == null) return "bays=null";
            MutableStat bay = stats.getNumFighterBays();
            String flat = "无";
            try {
                MutableStat.StatMod m = bay.getFlatStatMod(key);
                if (m != null) flat = String.valueOf((int) m.getValue());
            } catch (Throwable ignored) {}
            // Example: base 2 with this key's flat +3 and no other modifiers reads base 2, flat 3,
            // modified 5.
            return "原值=" + (int) bay.getBaseValue()
                    + " 我这条flat=" + flat
                    + " 改后=" + bay.getModifiedInt();
        } catch (Throwable t) { return "读数失败"; }
    }

    /**
     * 落到本舰 stats：先撤上一轮，再按计划铺内置机库并加机库数；无机库或铺设失败时清除残留。
     *
     * @param key 本船 stat 修改段 id
     * @return 本次铺设统计（含 flat 读数）
     */
    public static Applied apply(MutableShipStatsAPI stats, String key, CargoToHangarPlan plan) {
        if (stats == null) return new Applied(0, "stats=null");
        ShipVariantAPI variant = stats.getVariant();
        undoStats(stats, key);   // 先撤上一轮，防叠层
        if (plan.deckCount <= 0) {
            BuiltInDecks.remove(variant);
            clearBays(stats, key);
            return applied(variant, stats, key);
        }
        // install receives only the ids of wings marked added, in plan order. Its return value,
        // not plan.deckCount, sets the bay increase; e.g. a plan for 3 decks where install lays 2
        // gives +2 bays.
        int builtIn = BuiltInDecks.install(variant, wingKeysOf(plan));
        if (builtIn <= 0) {
            // 铺内置机库失败：收尾清除残留
            BuiltInDecks.remove(variant);
            clearBays(stats, key);
            return applied(variant, stats, key);
        }
        // Clears again before raising, so exactly one flat modifier remains under key.
        clearBays(stats, key);
        if (builtIn > 0) raiseBaysForCreation(stats, key, builtIn);
        return applied(variant, stats, key);
    }

    private static Applied applied(ShipVariantAPI variant, MutableShipStatsAPI stats, String key) {
        // Counts decks from the variant after the change, not from the plan.
        return new Applied(BuiltInDecks.deckCountOf(variant), baysReading(stats, key));
    }

    /** 计划中新增战机的联队 id 有序列表。 */
    private static List<String> wingKeysOf(CargoToHangarPlan plan) {
        List<String> keys = new ArrayList<String>();
        if (plan == null || plan.wings == null) return keys;
        for (WingPlan w : plan.wings) {
            // Skips null entries, wings not marked added and blank ids, so the list can be shorter
            // than plan.wings.
            if (w == null || !w.added || w.wingId == null || w.wingId.isEmpty()) continue;
            keys.add(w.wingId);
        }
        return keys;
    }

    /** 撤销本船修改段对机库数的修改（每轮铺设前调，防叠层）。 */
    public static void undoStats(MutableShipStatsAPI stats, String key) {
        if (stats == null) return;
        try { if (stats.getNumFighterBays() != null) stats.getNumFighterBays().unmodify(key); }
        catch (Throwable ignored) {}
    }

    /** 一轮铺设的统计（回显/诊断用）。 */
    public static final class Applied {
        public final int builtInDecks;
        public final String baysReading;
        Applied(int builtInDecks, String baysReading) {
            this.builtInDecks = builtInDecks; this.baysReading = baysReading;
        }
    }
}
