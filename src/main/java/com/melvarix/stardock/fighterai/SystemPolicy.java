/*
 * Decides whether a ship system should be activated, using a fixed table that maps system AI type
 * ids to four groups. Each group has its own hull-fraction or enemy-distance trigger.
 * shouldActivate answers the trigger question and fluxOk separately checks whether the ship can
 * afford the flux; both are static and keep no state. Types missing from the table, NONE and null
 * never activate.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * ship system 自主启用策略。
 *
 * <p>按 systemAiType 分组做保守触发。
 */
final class SystemPolicy {
    private SystemPolicy() {}

    static final String AI_TYPE_NONE = "NONE";

    /**
     * Filled only in the static initializer and never written afterwards, so lookups need no
     * locking.
     */
    private static final Map<String, Group> AI_TYPE_GROUPS = new HashMap<>();
    static {
        // AI 类型 id 到策略分组的映射；未列出的 id 不启用。
        AI_TYPE_GROUPS.put("DAMPER_FIELD",        Group.DEFENSIVE);
        AI_TYPE_GROUPS.put("FORTRESS_SHIELD",      Group.DEFENSIVE);
        AI_TYPE_GROUPS.put("PHASE_CLOAK",          Group.PHASE);
        AI_TYPE_GROUPS.put("BURN_DRIVE",            Group.MOBILITY);
        AI_TYPE_GROUPS.put("BURN_DRIVE_TOGGLE",    Group.MOBILITY);
        AI_TYPE_GROUPS.put("PHASE_DISPLACER",       Group.MOBILITY);
        AI_TYPE_GROUPS.put("PHASE_TELEPORTER_2",   Group.MOBILITY);
        AI_TYPE_GROUPS.put("PHASE_TELEPORTER",     Group.MOBILITY);
        AI_TYPE_GROUPS.put("DRONE_LAUNCHER_PD",    Group.UTILITY);
        AI_TYPE_GROUPS.put("DRONE_LAUNCHER_STANDARD", Group.UTILITY);
        AI_TYPE_GROUPS.put("DRONE_STRIKE",         Group.UTILITY);
        AI_TYPE_GROUPS.put("MINE_STRIKE",          Group.UTILITY);
        AI_TYPE_GROUPS.put("MOTE_ATTRACTOR",       Group.UTILITY);
        AI_TYPE_GROUPS.put("RESERVE_DEPLOYMENT",   Group.UTILITY);
        AI_TYPE_GROUPS.put("EMP",                  Group.UTILITY);
        AI_TYPE_GROUPS.put("INTERDICTOR",          Group.UTILITY);
        AI_TYPE_GROUPS.put("RECALL_DEVICE",        Group.UTILITY);
        AI_TYPE_GROUPS.put("WEAPON_BOOST",         Group.UTILITY);
        AI_TYPE_GROUPS.put("AMMO_RELOAD",          Group.UTILITY);
        AI_TYPE_GROUPS.put("FAST_RELOAD",          Group.UTILITY);
        AI_TYPE_GROUPS.put("TARGETING_FEED",       Group.UTILITY);
        AI_TYPE_GROUPS.put("HIGH_ENERGY_FOCUS",    Group.UTILITY);
        AI_TYPE_GROUPS.put("MANEUVERING_JETS",     Group.UTILITY);
        AI_TYPE_GROUPS.put("DYNAMIC_STABILIZER",   Group.UTILITY);
        AI_TYPE_GROUPS.put("LIDAR_ARRAY",          Group.UTILITY);
        AI_TYPE_GROUPS.put("TEMPORAL_SHELL",       Group.UTILITY);
        AI_TYPE_GROUPS.put("ENTROPY_AMPLIFIER",    Group.UTILITY);
        AI_TYPE_GROUPS.put("ACAUSAL_DISRUPTOR",    Group.UTILITY);
    }

    private enum Group {
        /** 防御类：低于 85% 船体就开。 */
        DEFENSIVE,
        /** phase cloak：低于 60% 船体开。 */
        PHASE,
        /** 机动类：距离超过 700 或船体低于 30% 时开。 */
        MOBILITY,
        /** 辅助类：距离 700 以内开。 */
        UTILITY
    }

    /**
     * 判定该 system 此刻是否应该启用；未知或 NONE 类型不启用。
     */
    static boolean shouldActivate(String aiType, float meanEnemyDist, float hullFrac) {
        if (aiType == null || AI_TYPE_NONE.equals(aiType)) return false;
        Group g = AI_TYPE_GROUPS.get(aiType);
        if (g == null) return false;
        // MOBILITY uses a strict greater-than and UTILITY a less-or-equal on the same distance
        // constant. At exactly that distance a utility system fires, while a mobility system fires
        // only on low hull.
        switch (g) {
            case DEFENSIVE: return hullFrac < InterceptorAiTuning.SYSTEM_HULL_DEFENSIVE;
            case PHASE:     return hullFrac < InterceptorAiTuning.SYSTEM_HULL_PHASE;
            case MOBILITY:  return meanEnemyDist > InterceptorAiTuning.SYSTEM_CLOSE_DISTANCE || hullFrac < InterceptorAiTuning.SYSTEM_HULL_LOW;
            case UTILITY:   return meanEnemyDist <= InterceptorAiTuning.SYSTEM_CLOSE_DISTANCE;
        }
        // Unreachable for the four groups; it satisfies the compiler because the switch has no
        // default.
        return false;
    }

    /**
     * 启用前后 flux 水平都不超过 90% 才允许；无 flux 上限时总是允许。
     */
    static boolean fluxOk(ShipAPI self, ShipSystemAPI sys) {
        float maxFlux = self.getMaxFlux();
        // The negated comparison also catches NaN, so zero, negative or NaN capacity always
        // passes.
        if (!(maxFlux > 0f)) return true;
        float req = sys.getFluxPerUse();
        // Adds the use cost, as a fraction of capacity, to the current level. For example, level
        // 0.5, cost 300 and capacity 1000 give 0.8, which must not exceed SYSTEM_FLUX_CAP. The
        // separate level check still bounds the current level if the cost is negative.
        return (self.getFluxLevel() + req / maxFlux) <= InterceptorAiTuning.SYSTEM_FLUX_CAP
            && self.getFluxLevel() <= InterceptorAiTuning.SYSTEM_FLUX_CAP;
    }
}
