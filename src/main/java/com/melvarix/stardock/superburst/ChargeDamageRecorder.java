/*
 * Listens for applied damage and, for ships carrying the super maneuver hull mod, adds the
 * weighted damage they deal to enemy ships into their per-battle ChargeState, which ChargeTimeline
 * later reads to decide when a burst starts. Each event runs through attackerOf, isChargeable,
 * ChargeStates.of and DamageChargeMath in that order.
 */
package com.melvarix.stardock.superburst;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.combat.listeners.DamageListener;
import com.melvarix.stardock.support.HullmodLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 伤害监听：累计装有本件的舰船对敌造成的伤害。
 * <p>
 * 纯观察：只读 {@link ApplyDamageResultAPI} 累加，不改伤害。{@link ChargeDamageRules#isChargeable}
 * 负责过滤，整体 try/catch 吞掉一切异常，不让异常传到宿主监听链。超能爆发期间的伤害不累加。
 */
public final class ChargeDamageRecorder implements DamageListener {

    /**
     * Static, so the warning below is logged at most once for as long as the class stays loaded,
     * across all battles.
     */
    private static final AtomicBoolean WARNED = new AtomicBoolean(false);

    @Override
    public void reportDamageApplied(Object source,
                                    CombatEntityAPI target,
                                    ApplyDamageResultAPI result) {
        try {
            ShipAPI attacker = ChargeDamageRules.attackerOf(source);
            if (!ChargeDamageRules.isChargeable(attacker, target, result)) return;
            CombatEngineAPI engine = Global.getCombatEngine();
            if (engine == null) return;

            ChargeState state = ChargeStates.of(engine, attacker);
            if (state == null) return;
            // 超能爆发期间不累加；下一轮的伤害从爆发结束后起算。
            if (state.isActive()) return;

            // Example: 200 to shields, 50 to armor and 30 to hull give 200 × 1.0 + 50 + 30 = 280
            // added to damageAccum.
            float effective = DamageChargeMath.effectiveDamage(
                    result.getDamageToShields(),
                    result.getTotalDamageToArmor(),
                    result.getDamageToHull());
            state.damageAccum = DamageChargeMath.accumulate(state.damageAccum, effective);
        } catch (Throwable t) {
            // 任何异常都只丢本次，不上抛到宿主监听链。只上报一次免得刷屏。
            if (WARNED.compareAndSet(false, true)) {
                HullmodLog.of(ChargeDamageRecorder.class).warn(
                        "超能爆发：伤害累加失败，本件停止充能（同类错误此后不再重复上报）", t);
            }
        }
    }
}
