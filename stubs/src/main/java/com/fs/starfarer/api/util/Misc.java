// 游戏 API 的替身（stand-in for the game's API, not the game's code）: assorted helpers: fixed UI colours, value
// formatting and distances.
package com.fs.starfarer.api.util;

import java.awt.Color;
import java.util.Locale;

import org.lwjgl.util.vector.Vector2f;

public class Misc {

    /**
     * Colours here are fixed values, whereas the game's Misc reads these colours from its
     * settings.
     */
    public static Color getHighlightColor() {
        return new Color(255, 200, 0);
    }

    public static Color getNegativeHighlightColor() {
        return new Color(255, 80, 80);
    }

    public static Color getTextColor() {
        return new Color(200, 200, 200);
    }

    public static Color getBasePlayerColor() {
        return new Color(80, 170, 230);
    }

    public static Color getDarkPlayerColor() {
        return new Color(30, 70, 100);
    }

    public static Color getBrightPlayerColor() {
        return new Color(150, 220, 255);
    }

    public static String getRoundedValueOneAfterDecimalIfNotWhole(float value) {
        float rounded = Math.round(value * 10f) / 10f;
        if (rounded == (long) rounded) return String.valueOf((long) rounded);
        return String.format(Locale.ROOT, "%.1f", rounded);
    }

    public static float getDistance(Vector2f from, Vector2f to) {
        return (float) Math.sqrt(getDistanceSq(from, to));
    }

    public static float getDistanceSq(Vector2f from, Vector2f to) {
        float dx = to.x - from.x;
        float dy = to.y - from.y;
        return dx * dx + dy * dy;
    }
}
