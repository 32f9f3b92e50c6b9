/*
 * Lays out formation slots for a wing. slotCount clamps the member count, and spacingFor derives
 * the lateral gap from the largest member radius. layout places the slots in a local frame: a
 * front row at +x and a back row at -x, centred on the anchor. world then rotates a slot by the
 * wing heading and adds it to the anchor. frontCount and backCount give the same row split that
 * layout uses.
 */
package com.melvarix.stardock.fighterai;

import org.lwjgl.util.vector.Vector2f;

final class WingFormation {
    private WingFormation() {
    }

    static float spacingFor(float maxRadius) {
        // A negative or zero radius is treated as 0, so the result is at least
        // FORMATION_MIN_SPACING.
        float r = maxRadius > 0.0f ? maxRadius : 0.0f;
        return Math.max(InterceptorAiTuning.FORMATION_MIN_SPACING, r * InterceptorAiTuning.FORMATION_SPACING_MULT);
    }

    static int slotCount(int nominalCount) {
        // The result is clamped to 1..WING_MAX_MEMBERS, so zero or a negative count gives one
        // slot.
        if (nominalCount < 1) {
            return 1;
        }
        if (nominalCount > InterceptorAiTuning.WING_MAX_MEMBERS) {
            return InterceptorAiTuning.WING_MAX_MEMBERS;
        }
        return nominalCount;
    }

    static int frontCount(int count) {
        // This matches the positive-x slots in layout: 3 members give 1 leader ahead of 2, and 5
        // members give 2 ahead of 3.
        switch (slotCount(count)) {
            case 1: return 1;
            case 2: return 2;
            case 3: return 1;
            case 4: return 2;
            case 5: return 2;
            default: return 3;
        }
    }

    static int backCount(int count) {
        return slotCount(count) - frontCount(count);
    }

    // Local slot offsets: x points forward along the heading, y is lateral.
    static Layout layout(int count, float spacing) {
        int n = slotCount(count);
        // Rows are a gap r = s * FORMATION_ROW_SPACING_MULT apart, at +r/2 and -r/2. With s = 100,
        // a two-member wing sits side by side at y = -50 and +50, and a five-member back row sits
        // at y = -100, 0 and +100.
        float s = spacing > 0.0f ? spacing : InterceptorAiTuning.FORMATION_MIN_SPACING;
        float r = s * InterceptorAiTuning.FORMATION_ROW_SPACING_MULT;
        Vector2f[] slots = new Vector2f[n];
        switch (n) {
            case 1:
                slots[0] = new Vector2f(0.0f, 0.0f);
                break;
            case 2:
                slots[0] = new Vector2f(0.0f, -s * 0.5f);
                slots[1] = new Vector2f(0.0f,  s * 0.5f);
                break;
            case 3:
                slots[0] = new Vector2f( r * 0.5f, 0.0f);
                slots[1] = new Vector2f(-r * 0.5f, -s * 0.5f);
                slots[2] = new Vector2f(-r * 0.5f,  s * 0.5f);
                break;
            case 4:
                slots[0] = new Vector2f( r * 0.5f, -s * 0.5f);
                slots[1] = new Vector2f( r * 0.5f,  s * 0.5f);
                slots[2] = new Vector2f(-r * 0.5f, -s * 0.5f);
                slots[3] = new Vector2f(-r * 0.5f,  s * 0.5f);
                break;
            case 5:
                slots[0] = new Vector2f( r * 0.5f, -s * 0.5f);
                slots[1] = new Vector2f( r * 0.5f,  s * 0.5f);
                slots[2] = new Vector2f(-r * 0.5f, -s);
                slots[3] = new Vector2f(-r * 0.5f,  0.0f);
                slots[4] = new Vector2f(-r * 0.5f,  s);
                break;
            default:
                slots[0] = new Vector2f( r * 0.5f, -s);
                slots[1] = new Vector2f( r * 0.5f,  0.0f);
                slots[2] = new Vector2f( r * 0.5f,  s);
                slots[3] = new Vector2f(-r * 0.5f, -s);
                slots[4] = new Vector2f(-r * 0.5f, 0.0f);
                slots[5] = new Vector2f(-r * 0.5f,  s);
                break;
        }
        return new Layout(slots);
    }

    static Vector2f world(Vector2f anchor, float heading, Vector2f offset) {
        if (anchor == null || offset == null) {
            return null;
        }
        // Returns a new vector; it is null only when the anchor or the offset is null.
        Vector2f rotated = FighterMotion.rotate(offset, heading);
        return new Vector2f(anchor.x + rotated.x, anchor.y + rotated.y);
    }

    static final class Layout {
        private final Vector2f[] slots;

        private Layout(Vector2f[] slots) {
            this.slots = slots;
        }

        int count() {
            return slots.length;
        }

        Vector2f slot(int index) {
            // An out-of-range index gives a fresh zero offset, which is the anchor itself, instead
            // of throwing.
            if (index < 0 || index >= slots.length) {
                return new Vector2f(0.0f, 0.0f);
            }
            return slots[index];
        }

        /**
         * This is the layout's own array, not a copy, so writing to it changes the layout.
         */
        Vector2f[] slots() {
            return slots;
        }
    }
}
