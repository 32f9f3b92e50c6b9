// 游戏 API 的替身（stand-in for the game's API, not the game's code）: static access to settings, sector,
// combat engine and loggers. The setters are stand-in only: the launcher installs the objects with them.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;

import org.apache.log4j.Logger;

public class Global {

    private static volatile SettingsAPI settings;
    private static volatile SectorAPI sector;
    private static volatile CombatEngineAPI combatEngine;

    public static SettingsAPI getSettings() {
        return settings;
    }

    public static SectorAPI getSector() {
        return sector;
    }

    public static CombatEngineAPI getCombatEngine() {
        return combatEngine;
    }

    public static Logger getLogger(Class<?> owner) {
        return owner == null ? Logger.getRootLogger() : Logger.getLogger(owner);
    }

    public static void setSettings(SettingsAPI value) {
        settings = value;
    }

    public static void setSector(SectorAPI value) {
        sector = value;
    }

    public static void setCombatEngine(CombatEngineAPI value) {
        combatEngine = value;
    }
}
