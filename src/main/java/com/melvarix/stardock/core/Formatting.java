/*
 * Turns floats into display strings rounded to one decimal place.
 */
package com.melvarix.stardock.core;

/** 数值显示格式化。 */
public final class Formatting {
    private Formatting() {}

    /** 四舍五入保留一位小数。例：6.0 → "6.0"；8.34 → "8.3"。 */
    public static String round1(float v) {
        float r = Math.round(v * 10f) / 10f;
        return String.valueOf(r);
    }

    /** 四舍五入保留一位小数，整数值不带小数点。例：6.0 → "6"；8.34 → "8.3"；8.50 → "8.5"。 */
    public static String trim1(float v) {
        float r = Math.round(v * 10f) / 10f;
        // Drops the decimal point when the rounded value is whole: 5.96 rounds to 6.0, which
        // equals 6, so it prints "6".
        if (r == Math.round(r)) return String.valueOf(Math.round(r));
        return String.valueOf(r);
    }
}
