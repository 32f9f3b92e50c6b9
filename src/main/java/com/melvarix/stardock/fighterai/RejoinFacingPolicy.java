/*
 * Keeps one flag and a timer between frames so the nose does not flip back and forth. The engage
 * and release radii differ, and release needs 0.2 seconds spent continuously inside the release
 * radius. Call reset to start fresh.
 */
package com.melvarix.stardock.fighterai;

/**
 * 脱队回归时的朝向策略：远离槽位且目标不在射程内时机头转向槽位，
 * 回到槽位附近并保持 0.2 秒后恢复以目标为主。
 */
final class RejoinFacingPolicy {

    private boolean noseToSlot;
    private float hold;

    void reset() {
        noseToSlot = false;
        hold = 0f;
    }

    /**
     * @return true=机头跟随槽位；false=仍以威胁/目标为主。
     */
    boolean update(float dt, float slotErr, float rejoinRadius, float targetDist, float dangerRange) {
        // Example: a rejoin radius of 40 gives engage 150 (100 raised to the minimum) and release
        // 48; a radius of 100 gives 250 and 120.
        float engage = Math.max(InterceptorAiTuning.REJOIN_FACE_MIN_START, rejoinRadius * InterceptorAiTuning.REJOIN_FACE_START_MULT);
        float release = rejoinRadius * InterceptorAiTuning.REJOIN_FACE_STOP_MULT;
        // 无目标距离或无射程时视为在射程外
        boolean outOfRange = targetDist < 0f || dangerRange <= 0f || targetDist > dangerRange * InterceptorAiTuning.REJOIN_FACE_OUT_OF_RANGE;

        if (!noseToSlot) {
            if (slotErr > engage && outOfRange) {
                noseToSlot = true;
                hold = 0f;
            }
            return noseToSlot;
        }
        if (slotErr < release) {
            hold += Math.max(0f, dt);
            if (hold >= InterceptorAiTuning.REJOIN_FACE_HOLD) {
                noseToSlot = false;
                hold = 0f;
            }
        } else {
            // Leaving the release radius restarts the 0.2 second count.
            hold = 0f;
        }
        return noseToSlot;
    }

    boolean noseToSlot() {
        return noseToSlot;
    }
}
