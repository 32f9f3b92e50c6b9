/*
 * Keeps one combat-state object per engine, stored in the engine's custom data map under a fixed
 * key. It holds one shared DangerField and a WingDirector for each fighter wing, and every
 * director is built around that same field. get creates and registers the state on first use,
 * updateDanger refreshes the shared field, and clear empties everything and removes the entry, so
 * the next get builds a fresh state.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;

import java.util.IdentityHashMap;
import java.util.Map;

final class BattleState {
    private static final String KEY = "star_dock_wing_battle_state";
    private final CombatEngineAPI engine;
    private final DangerField danger = new DangerField();
    /**
     * Keyed by object identity, so two wing objects that compare equal still get separate
     * directors.
     */
    private final IdentityHashMap<FighterWingAPI, WingDirector> wings = new IdentityHashMap<FighterWingAPI, WingDirector>();

    private BattleState(CombatEngineAPI engine) {
        this.engine = engine;
    }

    static BattleState get(CombatEngineAPI engine) {
        if (engine == null) return null;
        try {
            Map<String, Object> data = engine.getCustomData();
            if (data == null) return null;
            Object raw = data.get(KEY);
            // A missing entry, or a value of another type under this key, falls through and is
            // replaced.
            if (raw instanceof BattleState) return (BattleState) raw;
            BattleState state = new BattleState(engine);
            data.put(KEY, state);
            return state;
        } catch (Throwable ignored) {
            return null;
        }
    }

    CombatEngineAPI engine() { return engine; }
    DangerField danger() { return danger; }

    WingDirector directorFor(FighterWingAPI wing, boolean airBiased) {
        if (wing == null) return null;
        WingDirector director = wings.get(wing);
        // airBiased only matters when the director is first created; later calls return the
        // existing director unchanged.
        if (director == null) {
            director = new WingDirector(wing, danger, airBiased);
            wings.put(wing, director);
        }
        return director;
    }

    Iterable<WingDirector> directors() { return wings.values(); }

    void updateDanger(float now) { danger.update(engine, now); }

    void clear() {
        wings.clear();
        danger.clear();
        try {
            Map<String, Object> data = engine == null ? null : engine.getCustomData();
            if (data != null) data.remove(KEY);
        } catch (Throwable ignored) {
        }
    }
}
