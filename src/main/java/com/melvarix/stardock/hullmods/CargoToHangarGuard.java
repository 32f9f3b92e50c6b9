/*
 * Backs up the hangar conversion when that hullmod is absent. Its applicability check reclaims
 * stale built-in decks through BuiltInDecks and reports the mod unusable on any call that
 * reclaimed one; a failed reclaim is logged and the check still passes. Its before-creation hook
 * writes the deck count recorded on the variant into the fighter-bay stat, keyed by the hangar
 * mod's id.
 */
package com.melvarix.stardock.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.melvarix.stardock.support.HullmodLog;

/**
 * 内置机库守卫 —— 兜底收回残留的内置机库；未装"货舱改机库"时按 variant 里的内置机库数补写机库数。
 */
public class CargoToHangarGuard extends BaseHullMod {

    /** 本轮收回了残留内置机库时报不可用。 */
    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        // 收回失败交给兜底脚本重试。
        try {
            // A positive return means decks were reclaimed during this call; only that call
            // reports false.
            if (com.melvarix.stardock.cargohangar.BuiltInDecks.revertStaleInstalls() > 0) return false;
        } catch (Throwable t) {
            HullmodLog.of(CargoToHangarGuard.class)
                    .warn("货舱改机库：守卫收回残留内置机库失败（交给兜底脚本重试）", t);
        }
        return true;
    }

    /**
     * 按 variant 中记录的内置机库数，用自家 key 给机库数加值（先撤再写，幂等）。
     */
    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        try {
            // Returns early when stats or its fighter-bay stat is missing.
            if (stats == null || stats.getNumFighterBays() == null) return;
            com.fs.starfarer.api.combat.ShipVariantAPI v = stats.getVariant();
            if (v == null) return;
            // 已装货舱改机库则不插手。
            if (v.hasHullMod(CargoToHangarHullmod.HULLMOD_ID)) return;
            int target = com.melvarix.stardock.cargohangar.BuiltInDecks.deckCountOf(v);
            // A recorded count of zero or less writes nothing and leaves any earlier entry under
            // the key in place.
            if (target <= 0) return;
            String key = CargoToHangarHullmod.HULLMOD_ID;
            stats.getNumFighterBays().unmodify(key);              // 幂等：先去自家 KEY 避免累加
            // Example: a recorded count of 2 leaves exactly one +2 entry, however many times the
            // hook runs.
            stats.getNumFighterBays().modifyFlat(key, target);    // 按 variant 记录的机库数加
        } catch (Throwable t) {
            HullmodLog.of(CargoToHangarGuard.class)
                    .warn("货舱改机库：守卫补写机库数失败（这一轮界面可能按基数裁联队）", t);
        }
    }
}
