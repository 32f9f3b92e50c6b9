// 游戏 API 的替身（stand-in for the game's API, not the game's code）: AI flags, each with a custom object and a
// duration. A flag expires once the combat engine's elapsed time passes its set time plus its duration;
// without an engine (at set or check time) a flag does not expire.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.Global;

import java.util.EnumMap;
import java.util.Map;

public class ShipwideAIFlags {

    public enum AIFlags {
        DRONE_MOTHERSHIP,
        TARGET_FOR_SHIP_SYSTEM,
        CARRIER_FIGHTER_TARGET,
        MANEUVER_TARGET
    }

    private final Map<AIFlags, Object> custom = new EnumMap<>(AIFlags.class);
    private final Map<AIFlags, Float> duration = new EnumMap<>(AIFlags.class);
    private final Map<AIFlags, Float> setAt = new EnumMap<>(AIFlags.class);

    public void setFlag(AIFlags flag, float duration, Object custom) {
        CombatEngineAPI engine = Global.getCombatEngine();
        this.custom.put(flag, custom);
        this.duration.put(flag, duration);
        this.setAt.put(flag, engine == null ? null : engine.getTotalElapsedTime(false));
    }

    public boolean hasFlag(AIFlags flag) {
        if (!duration.containsKey(flag)) return false;
        CombatEngineAPI engine = Global.getCombatEngine();
        Float start = setAt.get(flag);
        if (engine != null && start != null && engine.getTotalElapsedTime(false) - start > duration.get(flag)) {
            custom.remove(flag);
            duration.remove(flag);
            setAt.remove(flag);
            return false;
        }
        return true;
    }

    public Object getCustom(AIFlags flag) {
        return hasFlag(flag) ? custom.get(flag) : null;
    }
}
