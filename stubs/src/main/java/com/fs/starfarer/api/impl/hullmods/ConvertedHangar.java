// 游戏 API 的替身（stand-in for the game's API, not the game's code）: the "converted hangar" DP rule.
// Fighter OP cost = sum of the OP costs of the variant's fitted wings (empty slots and unknown wings skip).
// DP rule of this stand-in: +1 DP per 5 fighter OP, rounded up (0 OP or less gives 0).
package com.fs.starfarer.api.impl.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;

import java.util.List;

public class ConvertedHangar {

    public static float getFighterOPCost(MutableShipStatsAPI stats) {
        ShipVariantAPI variant = stats == null ? null : stats.getVariant();
        List<String> wings = variant == null ? null : variant.getWings();
        if (wings == null || Global.getSettings() == null) return 0f;
        float cost = 0f;
        for (String wingId : wings) {
            if (wingId == null || wingId.isEmpty()) continue;
            FighterWingSpecAPI spec = Global.getSettings().getFighterWingSpec(wingId);
            if (spec != null) cost += spec.getOpCost(stats);
        }
        return cost;
    }

    public static int computeDPModifier(float fighterOPCost) {
        if (!(fighterOPCost > 0f)) return 0;
        return (int) Math.ceil(fighterOPCost / 5f);
    }
}
