// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a bonus applied to some base value, with
// modifiers keyed by source. Effective value = (base + base * sum(percent) / 100 + sum(flat)) * product(mult).
package com.fs.starfarer.api.combat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Has fewer modify overloads than the game's StatBonus: none of them takes a description text.
 */
public class StatBonus {

    private final Map<String, MutableStat.StatMod> flatBonuses = new LinkedHashMap<>();
    private final Map<String, MutableStat.StatMod> percentBonuses = new LinkedHashMap<>();
    private final Map<String, MutableStat.StatMod> multBonuses = new LinkedHashMap<>();

    public void modifyFlat(String source, float value) {
        flatBonuses.put(source, new MutableStat.StatMod(source, value));
    }

    public void modifyPercent(String source, float value) {
        percentBonuses.put(source, new MutableStat.StatMod(source, value));
    }

    public void modifyMult(String source, float value) {
        multBonuses.put(source, new MutableStat.StatMod(source, value));
    }

    public void unmodify(String source) {
        flatBonuses.remove(source);
        percentBonuses.remove(source);
        multBonuses.remove(source);
    }

    public void unmodifyFlat(String source) {
        flatBonuses.remove(source);
    }

    public float computeEffective(float base) {
        float percent = 0f;
        for (MutableStat.StatMod m : percentBonuses.values()) percent += m.value;
        return (base + base * percent / 100f + getFlatBonus()) * getBonusMult();
    }

    public MutableStat.StatMod getFlatBonus(String source) {
        return flatBonuses.get(source);
    }

    public float getFlatBonus() {
        float flat = 0f;
        for (MutableStat.StatMod m : flatBonuses.values()) flat += m.value;
        return flat;
    }

    public float getBonusMult() {
        float mult = 1f;
        for (MutableStat.StatMod m : multBonuses.values()) mult *= m.value;
        return mult;
    }

    public MutableStat.StatMod getPercentBonus(String source) {
        return percentBonuses.get(source);
    }

    public Map<String, MutableStat.StatMod> getFlatBonuses() {
        return flatBonuses;
    }

    public Map<String, MutableStat.StatMod> getPercentBonuses() {
        return percentBonuses;
    }

    public Map<String, MutableStat.StatMod> getMultBonuses() {
        return multBonuses;
    }
}
