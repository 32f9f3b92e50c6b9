/*
 * Lists this mod's hull mod id strings and answers whether a given id is one of them by scanning
 * that list.
 */
package com.melvarix.stardock.core;

public final class HullModIds {

    private HullModIds() {}

    public static final String CARGO_TO_AMMO = "star_dock_cargo_to_ammo";
    public static final String IDLE_MOUNTS = "star_dock_idle_mounts";
    public static final String MISSILE_BOOST = "star_dock_missile_boost";
    public static final String CARGO_TO_HANGAR = "star_dock_cargo_to_hangar";
    public static final String CONVERTED_HANGAR_2 = "star_dock_converted_hangar_2";
    public static final String RESERVE_HANGAR = "star_dock_reserve_hangar";
    public static final String SUPER_MANEUVER = "star_dock_super_maneuver";
    public static final String CARGO_TO_HANGAR_GUARD = "star_dock_cargo_to_hangar_guard";

    /**
     * isOurs checks only this array, so a new id constant must also be added here to be
     * recognized.
     */
    public static final String[] ALL = {
            CARGO_TO_AMMO, IDLE_MOUNTS, MISSILE_BOOST, CARGO_TO_HANGAR, CONVERTED_HANGAR_2, RESERVE_HANGAR, CARGO_TO_HANGAR_GUARD, SUPER_MANEUVER,
    };

    /**
     * Returns false for null or for any string that does not exactly equal an entry in ALL; the
     * match is case-sensitive.
     */
    public static boolean isOurs(String hullModId) {
        if (hullModId == null) {
            return false;
        }
        for (String id : ALL) {
            if (id.equals(hullModId)) {
                return true;
            }
        }
        return false;
    }
}
