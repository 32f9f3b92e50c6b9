/*
 * Holds the tests behind the anti-fighter rule. They decide whether a weapon counts as PD, the
 * nullify chance for its slot size, whether a weapon qualifies, the roll against that chance, and
 * whether a target is a fighter or drone.
 */
package com.melvarix.stardock.antifighter;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.melvarix.stardock.core.AntiFighterTuning;

/*
 * AntiFighterRule · 对空规则的判据
 */
public final class AntiFighterRule {

    private AntiFighterRule() {
    }

    /**
     * 武器带 PD、PD_ONLY 或 PD_ALSO 任一 AI 提示即视为 PD；null 返回 false。
     */
    public static boolean isPd(WeaponAPI weapon) {
        if (weapon == null) {
            return false;
        }
        return weapon.hasAIHint(WeaponAPI.AIHints.PD)
                || weapon.hasAIHint(WeaponAPI.AIHints.PD_ONLY)
                || weapon.hasAIHint(WeaponAPI.AIHints.PD_ALSO);
    }

    /**
     * 按口径取无效化概率。
     * @return 大槽 0.4，中槽 0.2，其余 0
     */
    public static float nullifyChance(WeaponAPI.WeaponSize size) {
        if (size == WeaponAPI.WeaponSize.LARGE) {
            return AntiFighterTuning.LARGE_NULLIFY_CHANCE;
        }
        if (size == WeaponAPI.WeaponSize.MEDIUM) {
            return AntiFighterTuning.MEDIUM_NULLIFY_CHANCE;
        }
        // Small and any other sizes get no chance, which also makes qualifies reject them.
        return 0f;
    }

    /**
     * 是否适用本规则：弹道武器、非 PD、且该口径概率大于 0。
     * @param type 武器类型
     * @param size 武器口径
     * @param isPd 是否 PD
     */
    public static boolean qualifies(WeaponAPI.WeaponType type,
                             WeaponAPI.WeaponSize size,
                             boolean isPd) {
        return type == WeaponAPI.WeaponType.BALLISTIC
                && !isPd
                && nullifyChance(size) > 0f;
    }

    /**
     * 掷骰判定本发是否无效化。
     *
     * @param size 武器口径
     * @param roll [0, 1) 的随机数
     */
    public static boolean shouldNullify(WeaponAPI.WeaponSize size, double roll) {
        float chance = nullifyChance(size);
        // The roll must be strictly below the chance: with a chance of 0.25, a roll of 0.1
        // nullifies the hit and a roll of 0.3 does not.
        return chance > 0f && (float) roll < chance;
    }

    /**
     * 目标是否为战机或无人机。
     */
    public static boolean isFighterOrDrone(CombatEntityAPI target) {
        // Anything that is not a ship, including null, is never treated as a fighter or drone.
        if (!(target instanceof ShipAPI)) {
            return false;
        }
        ShipAPI ship = (ShipAPI) target;
        return ship.isFighter() || ship.isDrone();
    }
}
