/*
 * Advances one ship's charge state by a single frame and tells the caller whether to start or end
 * the burst; the caller supplies quota, liveness and whether to yield, and carries out APPLY or
 * CLEAR itself.
 */
package com.melvarix.stardock.superburst;

/**
 * 蓄能计时线的纯步进逻辑（蓄满 → 超能爆发 → 倒计时结束）。
 *
 * <p>次序：先处理阵亡，再处理爆发期倒计时，最后才判蓄满——倒计时归零的当帧不立刻开下一轮。
 * 让位（yielding）时爆发倒计时暂停，蓄满也不触发。
 */
public final class ChargeTimeline {

    private ChargeTimeline() {}

    public enum Action {
        NONE,
        /** 进入超能爆发。 */
        APPLY,
        /** 超能爆发结束。 */
        CLEAR
    }

    /** 超能爆发持续秒数。 */
    public static final float ACTIVE_SECONDS = 6f;

    /**
     * 步进一帧。返回需执行的动作（没有则 NONE），并原地推进 state。
     *
     * @param amount 帧 Δt（秒）
     * @param quota 本船的蓄能目标
     * @param alive 本船是否存活（阵亡时结束正在进行的爆发）
     * @param yielding 是否让位：为 true 时爆发倒计时暂停、蓄满不触发
     */
    public static Action advance(ChargeState state, float amount, float quota,
                                 boolean alive, boolean yielding) {
        if (state == null) return Action.NONE;
        if (!alive) {
            if (state.isActive()) {
                // Death ends the burst at once but leaves damageAccum untouched.
                state.activeTimer = 0f;
                return Action.CLEAR;
            }
            return Action.NONE;
        }
        if (state.isActive()) {
            if (yielding) {
                return Action.NONE;
            }
            // Negative frame times are clamped to 0 so the timer can never grow. Example: 0.5 s
            // left and a 1 s frame leave -0.5, which is clamped to 0 and returns CLEAR.
            state.activeTimer -= Math.max(0f, amount);
            if (state.activeTimer <= 0f) {
                state.activeTimer = 0f;
                return Action.CLEAR;
            }
            return Action.NONE;
        }
        if (DamageChargeMath.isFull(state.damageAccum, quota)) {
            // 让位时保留累计，等之后再触发。
            if (yielding) {
                return Action.NONE;
            }
            state.damageAccum = 0f;            // 清空累计，下一轮重起
            state.activeTimer = ACTIVE_SECONDS; // 启动超能爆发
            return Action.APPLY;
        }
        return Action.NONE;
    }
}
