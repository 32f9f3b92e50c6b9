package com.melvarix.stardock.support;

/**
 * converted_hangar2（改装机库II）的活跃 / 安装判定。纯 JDK，无 SDK 依赖。
 */
public final class ConvertedHangar2Rules {

	/** 原版改装机库的 hullmod id。 */
	public static final String VANILLA_CONVERTED_HANGAR_ID = "converted_hangar";

	private ConvertedHangar2Rules() {}

	/**
	 * 机库是否活跃：装有基础机库或改装机库之一即为活跃。
	 */
	public static boolean isActive(boolean hasBaseFighterBay, boolean hasConvertedHangar) {
		return hasBaseFighterBay || hasConvertedHangar;
	}

	/**
	 * 安装判定：非护卫舰且机库活跃才可安装。
	 * <pre>
	 *   非护卫舰 && (有基础机库 || 有改装机库) → 可安装
	 *   护卫舰 或 两者皆无                     → 拒绝
	 * </pre>
	 *
	 * @param frigate            船体是否为护卫舰（护卫舰禁装）
	 * @param hasBaseFighterBay  是否装有基础机库
	 * @param hasConvertedHangar 是否装有改装机库
	 */
	public static boolean canInstall(boolean frigate, boolean hasBaseFighterBay, boolean hasConvertedHangar) {
		// Frigates are refused even when a bay is present, because isActive alone does not look at
		// hull size.
		return !frigate && ConvertedHangar2Rules.isActive(hasBaseFighterBay, hasConvertedHangar);
	}

	/**
	 * 是否退掉改装机库的 DP 加码：已 S 化且存在改装机库时为真。
	 *
	 * @param sMod               是否已 S 化
	 * @param hasConvertedHangar 是否存在改装机库
	 */
	public static boolean cancelsConvertedHangarDp(boolean sMod, boolean hasConvertedHangar) {
		// Both must hold: an S-modded copy without a converted hangar, or an unmodded one with it,
		// keeps the DP increase.
		return sMod && hasConvertedHangar;
	}
}
