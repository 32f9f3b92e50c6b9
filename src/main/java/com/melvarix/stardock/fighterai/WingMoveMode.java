/*
 * Maps a danger level from 0 to 3 to a movement mode. SAFE and LOW may come to a stop, while
 * MEDIUM and HIGH keep a minimum speed fraction taken from the tuning constants.
 */
package com.melvarix.stardock.fighterai;

enum WingMoveMode {
    SAFE(0, "safe"),
    LOW(1, "low"),
    MEDIUM(2, "medium"),
    HIGH(3, "high");

    final int level;
    final String label;

    WingMoveMode(int level, String label) {
        this.level = level;
        this.label = label;
    }

    boolean canStop() {
        return this == SAFE || this == LOW;
    }

    float floorSpeedFraction() {
        if (this == MEDIUM) {
            return InterceptorAiTuning.MOVE_MEDIUM_FLOOR_SPEED;
        }
        if (this == HIGH) {
            return InterceptorAiTuning.MOVE_HIGH_FLOOR_SPEED;
        }
        return 0.0f;
    }

    static WingMoveMode forLevel(int dangerLevel) {
        // Any level outside 1 to 3, negative or higher, gives SAFE.
        switch (dangerLevel) {
            case 1:
                return LOW;
            case 2:
                return MEDIUM;
            case 3:
                return HIGH;
            default:
                return SAFE;
        }
    }

    static WingMoveMode resolve(int dangerLevel, boolean ignoreDanger) {
        // ignoreDanger forces SAFE whatever the danger level.
        return ignoreDanger ? SAFE : forLevel(dangerLevel);
    }
}
