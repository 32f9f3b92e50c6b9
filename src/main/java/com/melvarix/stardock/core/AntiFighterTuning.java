/*
 * Constant tuning values for the anti-fighter effect: two nullify chances in the 0 to 1 range,
 * plus the damage modifier id.
 */
package com.melvarix.stardock.core;

/**
 * 反战机扰流数值。
 */
public final class AntiFighterTuning {

    private AntiFighterTuning() {}

    // 【调参钮·反战机】对大杀伤力单发的扰流概率（0~1）。
    public static final float LARGE_NULLIFY_CHANCE = 0.4f;

    // 【调参钮·反战机】对中等杀伤力单发的扰流概率（0~1）。
    public static final float MEDIUM_NULLIFY_CHANCE = 0.2f;

    /** 反战机伤害修正所用的 modId。 */
    public static final String DAMAGE_MOD_ID = "star_dock_anti_fighter";
}
