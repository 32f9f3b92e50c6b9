/*
 * Names the action modes a wing plan can take. fromLabel maps a label back to its mode, returning
 * null for a null or unknown label.
 */
package com.melvarix.stardock.fighterai;

enum WingActionMode {
    ATTACK_SHIP("ATTACK_SHIP"),
    AIR_DEFENSE("AIR_DEFENSE"),
    CARRIER_GUARD("CARRIER_GUARD"),
    RETURN("RETURN");

    final String label;

    WingActionMode(String label) {
        this.label = label;
    }

    static WingActionMode fromLabel(String label) {
        if (label == null) return null;
        for (WingActionMode mode : values()) {
            if (mode.label.equals(label)) return mode;
        }
        return null;
    }
}
