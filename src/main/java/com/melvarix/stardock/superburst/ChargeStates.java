/*
 * Keeps one ChargeState per ship per combat engine in two levels of weak maps, so an entry can be
 * dropped once its engine or ship is no longer referenced elsewhere. ChargeDamageRecorder obtains
 * states through of, which creates them, while TimeFlowPlugin reads through peek so that checking
 * the player ship never adds an entry.
 */
package com.melvarix.stardock.superburst;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 各艘舰的蓄能状态表，按战斗引擎分组。状态随引擎或舰船被回收而丢（WeakHashMap），
 * 不挂船身持久字段、不进存档。
 */
public final class ChargeStates {

    private static final Map<CombatEngineAPI, Map<ShipAPI, ChargeState>> BY_ENGINE =
            Collections.synchronizedMap(new WeakHashMap<CombatEngineAPI, Map<ShipAPI, ChargeState>>());

    private ChargeStates() {}

    /** 取（不存在则新建）该舰的蓄能状态；engine/ship 任一为空返回 null。 */
    public static ChargeState of(CombatEngineAPI engine, ShipAPI ship) {
        if (engine == null || ship == null) return null;
        Map<ShipAPI, ChargeState> perEngine = BY_ENGINE.get(engine);
        if (perEngine == null) {
            // Each inner map is itself synchronized and weak-keyed by ship, matching how the outer
            // map treats engines.
            perEngine = Collections.synchronizedMap(new WeakHashMap<ShipAPI, ChargeState>());
            BY_ENGINE.put(engine, perEngine);
        }
        ChargeState state = perEngine.get(ship);
        if (state == null) {
            state = new ChargeState();
            perEngine.put(ship, state);
        }
        return state;
    }

    /** 只读查询：没状态返回 null、**绝不新建**。 */
    public static ChargeState peek(CombatEngineAPI engine, ShipAPI ship) {
        if (engine == null || ship == null) return null;
        Map<ShipAPI, ChargeState> perEngine = BY_ENGINE.get(engine);
        return perEngine != null ? perEngine.get(ship) : null;
    }

    /** 测试用：清空全部状态。 */
    public static void clearForTest() {
        BY_ENGINE.clear();
    }
}
