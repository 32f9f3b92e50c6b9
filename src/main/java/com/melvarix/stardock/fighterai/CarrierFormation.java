/*
 * Computes a wing's formation offset (forward, lateral) from its carrier by slot index: indices
 * 0–3 take side slots, and the rest fill rows of four behind the carrier, centred laterally.
 * Example: index 4 of 6, carrierRadius 100, wingRadius 50: spacing is max(180, 140) = 180, row 0
 * holds 2 wings, lateral is (0 - 0.5)*180 = -90, forward is -(100+50+40) = -190.
 */
package com.melvarix.stardock.fighterai;

final class CarrierFormation {
    static final int SIDE_WINGS = 2;
    static final int ROW_WINGS = 4;
    static final float MIN_SPACING = 180f;

    private CarrierFormation() {}

    static final class Slot {
        final float forward;
        final float lateral;
        Slot(float forward, float lateral) {
            this.forward = forward;
            this.lateral = lateral;
        }
    }

    static Slot slot(int index, int total, float carrierRadius, float wingRadius) {
        int n = Math.max(1, total);
        // Clamps the index into [0, n-1], so out-of-range indices reuse the edge slots.
        int i = Math.max(0, Math.min(index, n - 1));
        float spacing = Math.max(MIN_SPACING, Math.max(1f, wingRadius) * 2f + 40f);
        float carrier = Math.max(1f, carrierRadius);
        if (i < SIDE_WINGS * 2) {
            // Even indices go on the +lateral side and odd on the -lateral side; 0 and 1 sit ahead
            // of centre, 2 and 3 behind it.
            float side = i % 2 == 0 ? 1f : -1f;
            float columnGap = Math.max(spacing, Math.max(1f, wingRadius) * 2f + 40f);
            float forward = i / 2 == 0 ? columnGap * 0.5f : -columnGap * 0.5f;
            float lateral = Math.max(spacing, carrier + Math.max(1f, wingRadius) + 40f);
            return new Slot(forward, side * lateral);
        }
        int behind = i - SIDE_WINGS * 2;
        int row = behind / ROW_WINGS;
        int col = behind % ROW_WINGS;
        int behindTotal = Math.max(1, n - SIDE_WINGS * 2);
        // The last row may be partial, and it is centred on its own count.
        int countInRow = Math.min(ROW_WINGS, behindTotal - row * ROW_WINGS);
        if (countInRow < 1) countInRow = 1;
        float lateral = (col - (countInRow - 1) * 0.5f) * spacing;
        float forward = -(carrier + Math.max(1f, wingRadius) + 40f + row * spacing);
        return new Slot(forward, lateral);
    }
}
