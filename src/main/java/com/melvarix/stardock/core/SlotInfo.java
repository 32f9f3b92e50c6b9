/*
 * Pairs a slot id with a display name and exposes a per-shot damage value that stays zero unless a
 * subclass overrides it.
 */
package com.melvarix.stardock.core;

public class SlotInfo {
    public final String slotId;
    public final String name;

    public SlotInfo(String slotId, String name) {
        this.slotId = slotId;
        this.name = name;
    }

    /** 单发伤害值；子类按需重写。 */
    public float damagePerShot() {
        return 0f;
    }
}
