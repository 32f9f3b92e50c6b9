/*
 * A mutable per-wing plan record with package-level fields that are read and written directly. It
 * holds the chosen action and move mode, the anchor, velocity and heading, the target and its
 * source, range, formation size and spacing, and danger and escape flags, each with a default.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import org.lwjgl.util.vector.Vector2f;

final class WingPlan {
	WingActionMode actionMode = WingActionMode.ATTACK_SHIP;
	/**
	 * anchor, velocity and escapePoint are final, so they are updated by setting x and y in place
	 * rather than by reassignment.
	 */
	final Vector2f anchor = new Vector2f(0.0f, 0.0f);
	final Vector2f velocity = new Vector2f(0.0f, 0.0f);
	float heading = 0.0f;
	CombatEntityAPI target = null;
	int targetSource = 0;
	boolean playerManual;
	ShipAPI guardAnchor = null;
	ShipAPI motherShip = null;
	/**
	 * effectiveRange starts at the default weapon range, while maxRange starts at 0.
	 */
	float effectiveRange = InterceptorAiTuning.DEFAULT_WEAPON_RANGE;
	float maxRange;
	int nominalCount = 1;
	float spacing = InterceptorAiTuning.FORMATION_MIN_SPACING;
	boolean brake = false;
	boolean cooldownHold = false;
	float dangerAtAnchor = 0.0f;
	boolean escaping;
	float escapeAge;
	boolean mediumCommit;
	boolean escapeReady;
	final Vector2f escapePoint = new Vector2f();
	int why;
	int dangerTier;
	public WingMoveMode moveMode = WingMoveMode.SAFE;
	boolean alive = false;

	@Override
	public String toString() {
		// moveMode must not be null here, because its label is read directly; the target is shown
		// only by its class name.
		return "WingPlan{" + actionMode + ", move=" + moveMode.label + ", anchor=(" + anchor.x + "," + anchor.y
				+ "), heading=" + heading + ", target=" + (target == null ? "null" : target.getClass().getSimpleName())
				+ ", range=" + effectiveRange + ", count=" + nominalCount + ", brake=" + brake + "}";
	}
}
