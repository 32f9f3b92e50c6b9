/*
 * Null-tolerant readers over game ship, variant, hull spec and weapon objects. Each method guards
 * its own calls and turns a null link or a thrown Throwable into a fixed fallback: false, an empty
 * map, "?" or 0. The one exception is baseCargoOfStrict, which lets errors through. The methods
 * share no state and can be called in any order.
 */
package com.melvarix.stardock.support;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 防呆的舰船 / 武器 / hullmod 取值读取器。各读取异常即吞，返回 false / 空映射 / 兜底值。
 */
public final class ShipReaders {

	private ShipReaders() {}

	/**
	 * hullmod 是否在任一来源中命中：变体 hullmod → 永久改装 → S 改装 → 船体自带。异常即吞。
	 */
	public static boolean hasHullModAnywhere(ShipAPI ship, ShipVariantAPI variant, String id) {
		if (id == null) return false;

		// Each source sits in its own try, so a failure in one lookup falls through to the next
		// source instead of ending the search.
		try {
			if (variant != null && variant.hasHullMod(id)) {
				return true;
			}
		} catch (Throwable ignored) {}

		try {
			if (variant != null && variant.getPermaMods() != null
					&& variant.getPermaMods().contains(id)) {
				return true;
			}
		} catch (Throwable ignored) {}

		try {
			if (variant != null && variant.getSMods() != null
					&& variant.getSMods().contains(id)) {
				return true;
			}
		} catch (Throwable ignored) {}

		// The built-in check reads the live ship's hull spec, not the variant's, so it needs a
		// non-null ship and is the final answer either way.
		try {
			ShipHullSpecAPI spec = ship != null ? ship.getHullSpec() : null;
			return spec != null && spec.isBuiltInMod(id);
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * 武器槽映射（槽 id → 武器），跳过装饰武器；按 {@code getAllWeapons()} 顺序保序。
	 */
	public static Map<String, WeaponAPI> weaponsBySlot(ShipAPI ship) {
		// If two weapons report the same slot id, the later one replaces the earlier value but
		// keeps the first insertion position.
		Map<String, WeaponAPI> out = new LinkedHashMap<String, WeaponAPI>();
		if (ship == null) return out;

		List<WeaponAPI> all = ship.getAllWeapons();

		if (all == null) return out;

		for (WeaponAPI w : all) {
			if (w == null || w.isDecorative()) continue;
			// A throwing slot read skips only that weapon; the rest of the list is still mapped.
			try {
				WeaponSlotAPI slot = w.getSlot();
				if (slot == null || slot.getId() == null) continue;
				out.put(slot.getId(), w);
			} catch (Throwable ignored) {}
		}
		return out;
	}

	/**
	 * 武器展示名；取不到或为空时回退 fallbackId，再回退 "?"。恒非空。
	 */
	public static String displayNameOf(WeaponSpecAPI spec, String fallbackId) {
		try {
			// A null spec throws here and is caught, so it ends in the fallback.
			String n = spec.getWeaponName();
			if (n != null && !n.isEmpty()) return n;
		} catch (Throwable ignored) {}
		return fallbackId != null ? fallbackId : "?";
	}

	/**
	 * 舰船 hullId。恒非空（取不到返 "?"）。
	 */
	public static String hullIdOf(ShipAPI ship) {
		try {
			return (ship.getHullSpec() != null && ship.getHullSpec().getHullId() != null)
					? ship.getHullSpec().getHullId() : "?";
		} catch (Throwable t) {
			return "?";
		}
	}

	/**
	 * 变体的 hullId 标识。恒非空（取不到返 "?"）。
	 */
	public static String shipLabelOf(ShipVariantAPI variant) {
		try {
			if (variant == null || variant.getHullSpec() == null) return "?";
			String id = variant.getHullSpec().getHullId();
			return id != null ? id : "?";
		} catch (Throwable t) {
			return "?";
		}
	}

	/**
	 * 船体基础货舱容量（{@code hullSpec.getCargo()}）；取不到返 0。
	 */
	public static float baseCargoOf(ShipAPI ship) {
		// These overloads return 0 instead of throwing, so 0 can mean a missing hull spec, a
		// failed read or a real zero cargo.
		try { return ship.getHullSpec() != null ? ship.getHullSpec().getCargo() : 0f; } catch (Throwable t) { return 0f; }
	}
	public static float baseCargoOf(ShipVariantAPI variant) {
		try { return (variant != null && variant.getHullSpec() != null) ? variant.getHullSpec().getCargo() : 0f; } catch (Throwable t) { return 0f; }
	}
	/** 直接按 hullSpec 取基础货舱容量。 */
	public static float baseCargoOf(ShipHullSpecAPI hullSpec) {
		try { return hullSpec != null ? hullSpec.getCargo() : 0f; } catch (Throwable t) { return 0f; }
	}

	/**
	 * {@link #baseCargoOf(ShipVariantAPI)} 的不吞异常版本：变体或 hullSpec 为 null 时返 0，
	 * 其余异常照常上抛。
	 */
	public static float baseCargoOfStrict(ShipVariantAPI variant) {
		if (variant == null || variant.getHullSpec() == null) return 0f;
		return variant.getHullSpec().getCargo();
	}
}
