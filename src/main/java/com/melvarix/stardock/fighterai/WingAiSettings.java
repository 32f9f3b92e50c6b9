/*
 * Decides whether the interceptor and fighter wing AIs are on. Each check first reads a JVM system
 * property and uses it if it holds a recognised on/off word. Otherwise it reads a boolean key from
 * the mod's config JSON, which is cached for up to 30 seconds, and defaults to enabled. The Fresh
 * variants clear that cache so the next read reloads the file. A failed load is logged once and
 * replaced by an empty object, so every key then falls back to the default.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.Global;
import com.melvarix.stardock.support.HullmodLog;

import org.json.JSONObject;

final class WingAiSettings {
    public static final String INTERCEPTOR_PROPERTY = "star_dock_interceptor_ai";
    public static final String FIGHTER_PROPERTY = "star_dock_fighter_ai";
    public static final String CONFIG_FILE_NAME = "fighterai.cfg";

    public static final String INTERCEPTOR_CONFIG_KEY = "enabled";
    public static final String FIGHTER_CONFIG_KEY = "fighter_enabled";

    private static final boolean DEFAULT_ENABLED = true;

    /**
     * Cache lifetime in milliseconds: config() reloads once the cached object is 30000 ms old or
     * older.
     */
    private static final long CONFIG_TTL_MS = 30000L;

    private static JSONObject cache;
    private static long cacheAt;

    /**
     * Set on the first failure report, so a load that keeps failing on every reload is logged only
     * once per class load.
     */
    private static boolean configFailureLogged;

    private WingAiSettings() {
    }

    /**
     * Clearing both fields under the class lock forces config() to reload; config() takes the same
     * lock reentrantly.
     */
    public static synchronized boolean interceptorEnabledFresh() {
        cache = null;
        cacheAt = 0L;
        return interceptorEnabled();
    }

    public static synchronized boolean fighterEnabledFresh() {
        cache = null;
        cacheAt = 0L;
        return fighterEnabled();
    }

    public static boolean interceptorEnabled() {
        return enabled(INTERCEPTOR_PROPERTY, INTERCEPTOR_CONFIG_KEY);
    }

    public static boolean fighterEnabled() {
        return enabled(FIGHTER_PROPERTY, FIGHTER_CONFIG_KEY);
    }

    /**
     * Uses info when there is no throwable and warn when there is one; any exception from logging
     * is swallowed, so a config read never fails because of the logger.
     */
    private static void logConfigFailureOnce(String message, Throwable t) {
        if (configFailureLogged) {
            return;
        }
        configFailureLogged = true;
        try {
            if (t == null) {
                HullmodLog.of(WingAiSettings.class).info("[star_dock_hullmods] " + message);
            } else {
                HullmodLog.of(WingAiSettings.class).warn("[star_dock_hullmods] " + message, t);
            }
        } catch (Throwable ignored) {
        }
    }

    // A system property overrides the config file value.
    private static boolean flag(String propertyKey, String configKey, boolean fallback) {
        // Any exception while reading the property is ignored and the config file decides instead.
        try {
            Boolean parsed = parseFlag(System.getProperty(propertyKey));
            if (parsed != null) {
                return parsed.booleanValue();
            }
        } catch (Throwable ignored) {
        }

        // optBoolean gives the fallback when the key is missing or not a boolean.
        return config().optBoolean(configKey, fallback);
    }

    private static boolean enabled(String propertyKey, String configKey) {
        return flag(propertyKey, configKey, DEFAULT_ENABLED);
    }

    /**
     * Returns null for an absent, blank or unrecognised value, so the caller falls through to the
     * config file. For example, " ON " trims to "ON" and gives TRUE, while "yes" gives null; "1"
     * and "0" must match exactly.
     */
    private static Boolean parseFlag(String raw) {
        if (raw == null) {
            return null;
        }
        String v = raw.trim();
        if (v.isEmpty()) {
            return null;
        }
        if ("on".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v) || "1".equals(v)) {
            return Boolean.TRUE;
        }
        if ("off".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v) || "0".equals(v)) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static synchronized JSONObject config() {
        long now = System.currentTimeMillis();
        // With cacheAt = 1000, a call at 30999 is a hit (29999 < 30000) and a call at 31000
        // reloads.
        if (cache != null && now - cacheAt < CONFIG_TTL_MS) {
            return cache;
        }
        // The timestamp is set before loading, so a failed load is also cached, as an empty
        // object, and is not retried for another 30 seconds.
        cacheAt = now;
        try {
            cache = Global.getSettings().loadJSON(CONFIG_FILE_NAME, "star_dock_hullmods");
        } catch (Throwable t) {
            logConfigFailureOnce("load fighterai.cfg failed: " + t, t);
            cache = new JSONObject();
        }
        return cache;
    }
}
