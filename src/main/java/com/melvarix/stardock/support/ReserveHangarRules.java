/*
 * Pure, stateless rules for the reserve hangar: pool capacity from wing count and refit time, a
 * storage key chosen from two ids, and an eligibility test.
 */
package com.melvarix.stardock.support;

/**
 * 后备补给的纯数学规则。无 SDK 依赖，可单测。
 *
 * 舰库容量：floor(60 × 联队数 / 补充时间)。
 */
public final class ReserveHangarRules {

	public static final double POOL_COEFFICIENT = 60.0;

	private ReserveHangarRules() {}

	/** 舰库容量（≥0）；联队数或补充时间非正则为 0。 */
	public static int poolSize(int wingCount, float refitTime) {
		if (wingCount <= 0 || refitTime <= 0f) return 0;
		// Example: 3 wings, refit 20 gives floor(180 / 20) = 9; the same 3 wings with refit 7 give
		// floor(25.71) = 25.
		return (int) Math.floor(POOL_COEFFICIENT * wingCount / refitTime);
	}

	/** 舰库存储键：优先 variantId，其次 specId，皆为空白则 null。 */
	public static String poolKey(String variantId, String specId) {
		String s = (variantId != null && !variantId.trim().isEmpty()) ? variantId : specId;
		return (s == null || s.trim().isEmpty()) ? null : s;
	}

	/** 后备补给生效 = 非护卫舰 && 带机库。 */
	public static boolean supportedShip(boolean frigate, boolean hasBays) {
		return !frigate && hasBays;
	}
}
