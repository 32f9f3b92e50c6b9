package com.melvarix.stardock.superburst;

/**
 * 单艘舰的蓄能状态。生命周期 = 战斗，见 {@link ChargeStates}。
 */
public final class ChargeState {

    /** 累计的 effective damage（护盾+护甲+船体）。 */
    public float damageAccum;

    /** 超能爆发剩余秒数；>0 即超能爆发中。 */
    public float activeTimer;

    public float yieldSeconds;

    /** 入场时的时流基线（>0 即已捕获；0 = 尚未捕获）。 */
    public float foreignBaseline;

    /**
     * A timer at 0 or below reads as idle, so only a positive value means a burst.
     */
    public boolean isActive() {
        return activeTimer > 0f;
    }
}
