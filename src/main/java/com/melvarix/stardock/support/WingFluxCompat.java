/*
 * Walks every fighter wing spec from the game settings. Each wing variant that fits a flux-drawing
 * weapon gets no_weapon_flux, and the pass ends by logging counts. A wing already holding the
 * hullmod is counted, not changed. A per-wing error is counted as failed while the scan goes on,
 * but an error enumerating the wings aborts with a warning and no summary. A system property can
 * switch the whole pass off before any wing is read.
 */
package com.melvarix.stardock.support;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import org.apache.log4j.Logger;

/**
 * 联队兼容层：给带耗幅能武器的舰载机变体自动加上 {@code no_weapon_flux}。
 * 已带该 hullmod 的只计数、不重复添加。
 *
 * 开关：JVM 系统属性 -Dstar_dock_compat=off 关闭。
 */
public final class WingFluxCompat {

	public static final String ENABLE_PROPERTY = "star_dock_compat";

	private static final String HULLMOD_NO_WEAPON_FLUX = "no_weapon_flux";

	/** 浮点容差：幅能消耗不超过此值视为无幅能。 */
	private static final float FLUX_EPSILON = 0.01f;

	private WingFluxCompat() {}

	/**
	 * 扫描全部联队，给带耗幅能武器的变体补上 no_weapon_flux，并记录统计。
	 */
	public static void apply() {
		if (isOff()) {
			logger().info("[star_dock_hullmods] 舰载机零幅能：已关闭（-D" + ENABLE_PROPERTY + "=off）");
			return;
		}
		// A wing that throws after candidates++ is counted both as a candidate and as failed.
		int candidates = 0;
		int added = 0;
		int already = 0;
		int failed = 0;
		try {
			for (FighterWingSpecAPI spec : Global.getSettings().getAllFighterWingSpecs()) {
				if (spec == null || spec.getId() == null) continue;
				try {
					ShipVariantAPI variant = spec.getVariant();
					if (variant == null || !hasFluxWeapon(variant)) continue;
					candidates++;
					if (variant.hasHullMod(HULLMOD_NO_WEAPON_FLUX)) {
						already++;
						continue;
					}
					variant.addMod(HULLMOD_NO_WEAPON_FLUX);
					added++;
				} catch (Throwable t) {
					failed++;
				}
			}
		} catch (Throwable t) {
			logger().warn("[star_dock_hullmods] 舰载机零幅能：枚举联队失败，本功能本次不生效", t);
			return;
		}
		logger().info("[star_dock_hullmods] 舰载机零幅能：候选 " + candidates + " 个联队（带吃幅能武器），"
				+ "本次新加 " + added + " 个，已有（变体或船体自带）" + already + " 个"
				+ (failed > 0 ? "，失败 " + failed + " 个" : ""));
	}

	/** 变体是否装有耗幅能的武器（跳过装饰、系统、机库、站点模块类武器）。 */
	private static boolean hasFluxWeapon(ShipVariantAPI variant) {
		for (String slotId : variant.getFittedWeaponSlots()) {
			WeaponSpecAPI spec = variant.getWeaponSpec(slotId);
			if (spec == null) continue;
			WeaponAPI.WeaponType type = spec.getType();
			if (type == WeaponAPI.WeaponType.DECORATIVE || type == WeaponAPI.WeaponType.SYSTEM
					|| type == WeaponAPI.WeaponType.LAUNCH_BAY || type == WeaponAPI.WeaponType.STATION_MODULE) {
				continue;
			}
			WeaponAPI.DerivedWeaponStatsAPI derived = spec.getDerivedStats();
			// Example: a weapon drawing 0.005 flux/s is treated as flux-free, while 0.02 returns
			// true. A weapon with no derived stats is also treated as flux-free.
			if (derived != null && derived.getFluxPerSecond() > FLUX_EPSILON) return true;
		}
		return false;
	}

	private static boolean isOff() {
		try {
			// Only "off" or "false" (any case) or exactly "0" turn the pass off. Any other value
			// keeps it on, as does an unset property (default "on") or a failure while reading the
			// property.
			String v = System.getProperty(ENABLE_PROPERTY, "on");
			return "off".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v) || "0".equals(v);
		} catch (Throwable t) {
			return false;
		}
	}

	private static Logger logger() {
		return HullmodLog.of(WingFluxCompat.class);
	}
}
