// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a stat with a base value and modifiers
// keyed by source. Modified value = (base + sum of flats) * product of mults; the base is never touched.
package com.fs.starfarer.api.combat;

import java.util.LinkedHashMap;
import java.util.Map;

public class MutableStat {

    public static class StatMod {

        public String source;
        public float value;

        public StatMod(String source, float value) {
            this.source = source;
            this.value = value;
        }

        public float getValue() {
            return value;
        }
    }

    private final float base;
    private final Map<String, StatMod> flatMods = new LinkedHashMap<>();
    private final Map<String, StatMod> multMods = new LinkedHashMap<>();

    public MutableStat(float base) {
        this.base = base;
    }

    public void modifyFlat(String source, float value) {
        flatMods.put(source, new StatMod(source, value));
    }

    public void modifyMult(String source, float value) {
        multMods.put(source, new StatMod(source, value));
    }

    public void unmodify(String source) {
        flatMods.remove(source);
        multMods.remove(source);
    }

    public void unmodifyMult(String source) {
        multMods.remove(source);
    }

    public float getBaseValue() {
        return base;
    }

    /**
     * The result is (base + flat) * mult. The game's MutableStat also applies percent modifiers
     * between the flat and mult steps, and this stub cannot set any.
     */
    public float getModifiedValue() {
        float flat = 0f;
        for (StatMod m : flatMods.values()) flat += m.value;
        return (base + flat) * getMult();
    }

    public int getModifiedInt() {
        return (int) getModifiedValue();
    }

    public float getMult() {
        float mult = 1f;
        for (StatMod m : multMods.values()) mult *= m.value;
        return mult;
    }

    public StatMod getFlatStatMod(String source) {
        return flatMods.get(source);
    }

    public StatMod getMultStatMod(String source) {
        return multMods.get(source);
    }

    public Map<String, StatMod> getFlatMods() {
        return flatMods;
    }
}
