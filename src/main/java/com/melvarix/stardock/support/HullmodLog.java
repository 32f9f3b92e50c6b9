package com.melvarix.stardock.support;

import com.fs.starfarer.api.Global;

import org.apache.log4j.Logger;

/**
 * 本模组 hullmod 的日志集中出口，只用原版日志 API（{@code Global.getLogger}）。
 */
public final class HullmodLog {

	private HullmodLog() {}

	/**
	 * 取某类的 logger。
	 */
	public static Logger of(Class<?> owner) {
		// Every logger in this package comes through here, keyed by the owning class.
		return Global.getLogger(owner);
	}
}
