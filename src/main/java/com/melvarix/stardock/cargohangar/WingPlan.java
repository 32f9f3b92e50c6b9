/*
 * Immutable plan for one wing: whether it is added, its id and name, a base fighter count, an OP
 * cost and extra fighters. The deploy limit and the OP per fighter are derived through
 * CargoToHangarMath.
 */
package com.melvarix.stardock.cargohangar;

public final class WingPlan {

    public final boolean added;
    public final String wingId;
    public final String wingName;
    public final int base;
    public final float opCost;
    /** 基数之外额外的架数 */
    public final int extra;

    public WingPlan(boolean added, String wingId, String wingName, int base, float opCost, int extra) {
        this.added = added;
        this.wingId = wingId;
        this.wingName = wingName;
        this.base = base;
        this.opCost = opCost;
        this.extra = extra;
    }

    /** 基数加额外架数，夹到 int 范围内（{@link CargoToHangarMath#clampToInt}）。 */
    public int deployLimit() {
        // Adding in long avoids int wraparound, e.g. base Integer.MAX_VALUE plus 1.
        return CargoToHangarMath.clampToInt((long) base + extra);
    }

    /** 每架点数 */
    public float opPerFighter() {
        return CargoToHangarMath.opPerFighter(opCost, base);
    }
}
