/*
 * Pairs each fighter wing role with an AI profile. A profile holds a log label, whether it is
 * air-biased, the engine custom-data key for its takeover log, and its on/off switches read from
 * WingAiSettings. enabled is checked each frame by WingAI, and enabledFresh is checked when the
 * picker accepts a ship. forRole returns the role's profile or null, and create builds a WingAI
 * bound to the profile.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.loading.WingRole;

enum WingAiProfile {
    INTERCEPTOR("截击机AI", true, "star_dock_ia_taken", WingRole.INTERCEPTOR) {
        @Override boolean enabled() { return WingAiSettings.interceptorEnabled(); }
        @Override boolean enabledFresh() { return WingAiSettings.interceptorEnabledFresh(); }
    },
    FIGHTER("战斗机AI", false, "star_dock_fighter_ai_taken", WingRole.FIGHTER) {
        @Override boolean enabled() { return WingAiSettings.fighterEnabled(); }
        @Override boolean enabledFresh() { return WingAiSettings.fighterEnabledFresh(); }
    };

    final String label;
    final boolean airBiased;
    final String takenKey;
    final WingRole role;

    WingAiProfile(String label, boolean airBiased, String takenKey, WingRole role) {
        this.label = label;
        this.airBiased = airBiased;
        this.takenKey = takenKey;
        this.role = role;
    }

    abstract boolean enabled();

    abstract boolean enabledFresh();

    ShipAIPlugin create(ShipAPI ship) {
        return new WingAI(ship, this);
    }

    static WingAiProfile forRole(WingRole role) {
        if (role == null) return null;
        for (WingAiProfile profile : values()) {
            if (profile.role == role) return profile;
        }
        return null;
    }
}
