/*
 * Decides whether a fighter gets a WingAI. pick finds the wing spec and the profile for its role,
 * then runs accepts on them. It returns a MOD_GENERAL pick, or null so the game keeps its own
 * fighter AI. Any exception is logged as a warning and also yields null.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.PluginPick;
import com.fs.starfarer.api.campaign.CampaignPlugin;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.melvarix.stardock.support.HullmodLog;

import java.util.Set;

public final class WingAiPicker {
    public static final String EXCLUDED_HULL_PREFIX = "gcs_fighter_breaking";

    private WingAiPicker() {
    }

    public static PluginPick<ShipAIPlugin> pick(FleetMemberAPI member, ShipAPI ship) {
        try {
            FighterWingSpecAPI spec = specOf(ship);
            if (spec == null) return null;
            WingAiProfile profile = WingAiProfile.forRole(spec.getRole());
            if (profile == null) return null;
            if (!accepts(ship, spec, profile)) {
                return null;
            }
            return new PluginPick<>(profile.create(ship), CampaignPlugin.PickPriority.MOD_GENERAL);
        } catch (Throwable t) {
            HullmodLog.of(WingAiPicker.class).warn("[star_dock_hullmods] 舰载机AI 分派失败（本机退回原版战机 AI）", t);
            return null;
        }
    }

    /**
     * Non-fighters and ships without a wing give null.
     */
    private static FighterWingSpecAPI specOf(ShipAPI ship) {
        if (ship == null || !ship.isFighter()) return null;
        FighterWingAPI wing = ship.getWing();
        return wing == null ? null : wing.getSpec();
    }

    /**
     * A ship is rejected if its profile is not freshly enabled, its role differs, its wing is a
     * support wing, its hull is excluded, or it only escorts.
     */
    static boolean accepts(ShipAPI ship, FighterWingSpecAPI spec, WingAiProfile profile) {
        if (!profile.enabledFresh()) return false;
        if (spec.getRole() != profile.role) return false;
        if (spec.isSupport()) return false;
        if (isExcludedHull(ship, spec)) return false;
        return !isAlwaysEscort(spec);
    }

    /**
     * The hull id comes from the wing spec's variant first, with the ship's own hull spec as a
     * fallback. A match is a prefix match against EXCLUDED_HULL_PREFIX.
     */
    static boolean isExcludedHull(ShipAPI ship, FighterWingSpecAPI spec) {
        String hullId = null;
        if (spec.getVariant() != null && spec.getVariant().getHullSpec() != null) {
            hullId = spec.getVariant().getHullSpec().getHullId();
        }
        if (hullId == null && ship.getHullSpec() != null) hullId = ship.getHullSpec().getHullId();
        return hullId != null
                && hullId.startsWith(EXCLUDED_HULL_PREFIX);
    }

    static boolean isAlwaysEscort(FighterWingSpecAPI spec) {
        // A non-positive range marks a wing that only escorts.
        return spec != null && spec.getRange() <= 0f;
    }

    /**
     * The exact tag, or any tag that begins with "interceptor", counts as tagged. Null tags and
     * exceptions count as untagged.
     */
    static boolean isInterceptorTagged(FighterWingSpecAPI spec) {
        if (spec == null) return false;
        try {
            if (spec.hasTag("interceptor")) return true;
            Set<String> tags = spec.getTags();
            if (tags == null) return false;
            for (String tag : tags) {
                if (tag != null && tag.startsWith("interceptor")) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
