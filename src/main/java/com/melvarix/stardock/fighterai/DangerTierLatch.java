/*
 * Debounces a per-frame raw danger level into a stable tier and a time-limited escape state. Each
 * update advances two dwell timers, moves the tier, opens a medium-commit window when the tier
 * falls from 2 or above to 1 or below, runs the escape state, and writes the results into a
 * caller-owned Out.
 */
package com.melvarix.stardock.fighterai;

final class DangerTierLatch {

    static final class Out {
        float escapeAge;
        boolean escaping;
        boolean justEnteredEscape;
        boolean justExitedEscape;
        boolean mediumCommit;
        int tier;
    }

    private static final float CLEAR_DWELL = 0.20f;
    private static final float ENTER_DWELL = 0.20f;
    private static final float ESCAPE_MAX_AGE = 3.0f;
    private static final float DEFAULT_ESCAPE_MAX_AGE = 3.0f;
    private static final float MEDIUM_COMMIT_SECONDS = 0.8f;

    private int tier = 0;
    private float enter2 = 0f;
    private float clear1 = 0f;

    private boolean escaping = false;
    private float escapeAge = 0f;

    private float commitUntil = -1f;

    void reset() {
        tier = 0;
        enter2 = 0f;
        clear1 = 0f;
        escapeAge = 0f;
        escaping = false;
        commitUntil = -1f;
    }

    void update(float now, float dt, int rawLevel, Out out) {
        update(now, dt, rawLevel, ESCAPE_MAX_AGE, out);
    }

    void update(float now, float dt, int rawLevel, float escapeMaxAge, Out out) {
        if (out == null) return;
        if (dt < 0f) dt = 0f;
        // A non-positive or NaN escape limit falls back to 3 seconds.
        float maxAge = (escapeMaxAge <= 0f || Float.isNaN(escapeMaxAge))
                ? DEFAULT_ESCAPE_MAX_AGE : escapeMaxAge;
        boolean wasEscaping = escaping;
        boolean wasTier2 = tier >= 2;

        // enter2 counts unbroken time at raw level 2 or above and clear1 unbroken time below it;
        // each one resets the other.
        if (rawLevel >= 2) {
            enter2 += dt;
            clear1 = 0f;
        } else {
            enter2 = 0f;
            clear1 += dt;
        }

        // Level 3 jumps straight to tier 3, but tier 2 needs 0.2 s of dwell, so with dt 0.1 it is
        // reached on the second raw-2 update. From tier 2 or 3, a raw 2 holds the current tier.
        if (tier < 2) {
            if (rawLevel >= 3) {
                tier = 3;
            } else if (rawLevel >= 2 && enter2 >= ENTER_DWELL) {
                tier = 2;
            } else if (rawLevel < 2) {
                tier = rawLevel;
            }
        } else {
            if (rawLevel >= 3) {
                tier = 3;
            } else if (rawLevel <= 1 && clear1 >= CLEAR_DWELL) {
                tier = rawLevel;
            }
        }

        if (wasTier2 && tier <= 1) commitUntil = now + MEDIUM_COMMIT_SECONDS;

        // If raw stays at 3 after the age limit ends an escape, the next update starts a new one
        // with age 0.
        if (!escaping && rawLevel >= 3) {
            escaping = true;
            escapeAge = 0f;
        } else if (escaping) {
            escapeAge += dt;
            boolean cleared = rawLevel <= 1 && clear1 >= CLEAR_DWELL;
            if (cleared || escapeAge >= maxAge) escaping = false;
        }

        out.escaping = escaping;
        out.justEnteredEscape = escaping && !wasEscaping;
        out.justExitedEscape = !escaping && wasEscaping;
        out.mediumCommit = now < commitUntil && !escaping;
        out.escapeAge = escapeAge;
        out.tier = tier;
    }

    int tier() {
        return tier;
    }

    boolean escaping() {
        return escaping;
    }
}
