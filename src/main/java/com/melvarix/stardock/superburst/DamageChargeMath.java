/*
 * Holds the arithmetic behind charging: weighting damage, adding it to the running total and
 * testing the total against a quota, with every input and output passed through sanitize so the
 * total stays finite and non-negative.
 */
package com.melvarix.stardock.superburst;

/**
 * 充能的累计公式，纯逻辑可单测。
 *
 * <p>目标额度（非本类职责）见 {@link ChargeQuota}。
 */
public final class DamageChargeMath {

    /** 护盾伤害的计入权重。 */
    public static final float SHIELD_WEIGHT = 1.0f;

    private DamageChargeMath() {}

    /**
     * 生效伤害 = 护盾 × SHIELD_WEIGHT + 护甲 + 船体；各项与总和均经 {@link #sanitize} 处理。
     */
    public static float effectiveDamage(float damageToShields,
                                        float damageToArmor,
                                        float damageToHull) {
        float sum = sanitize(damageToShields) * SHIELD_WEIGHT
                + sanitize(damageToArmor)
                + sanitize(damageToHull);
        // Example: shields 100, armor NaN and hull -5 give 100 + 0 + 0 = 100.
        return sanitize(sum);
    }

    /** 累计蓄能伤害 accum + 本次 effective（非有限/负值按 0 计）。 */
    public static float accumulate(float accum, float effective) {
        return sanitize(sanitize(accum) + sanitize(effective));
    }

    /** 是否蓄满。quota 不为正时永不充满。 */
    public static boolean isFull(float accum, float quota) {
        // Written as a negated comparison so that a NaN quota also counts as never full.
        if (!(quota > 0f)) return false;
        return sanitize(accum) >= quota;
    }

    /** NaN、无穷与负值归 0，其余原样返回。 */
    public static float sanitize(float raw) {
        if (Float.isNaN(raw) || Float.isInfinite(raw)) return 0f;
        return raw > 0f ? raw : 0f;
    }
}
