// 游戏的替身（stand-in for the game's wing registry, not the game's code）: the table of fighter-wing specs
// by id. SettingsAPI reads it live; the mod reaches the map and the register method by reflection.
package com.fs.starfarer.loading;

import standin.WingSpec;

import java.util.LinkedHashMap;
import java.util.Map;

public class K {

    public static final Map<String, WingSpec> o00000 = new LinkedHashMap<>();

    public static void o00000(String id, WingSpec spec) {
        o00000.put(id, spec);
    }
}
