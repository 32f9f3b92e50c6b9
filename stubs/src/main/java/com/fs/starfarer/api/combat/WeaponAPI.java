// 游戏 API 的替身（stand-in for the game's API, not the game's code）: a weapon in combat, with its nested enums.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import org.lwjgl.util.vector.Vector2f;

public interface WeaponAPI {

    String getId();

    WeaponSpecAPI getSpec();

    WeaponSlotAPI getSlot();

    WeaponType getType();

    WeaponSize getSize();

    boolean hasAIHint(AIHints hint);

    boolean isDecorative();

    boolean isDisabled();

    boolean usesAmmo();

    int getAmmo();

    void setAmmo(int ammo);

    int getMaxAmmo();

    void setMaxAmmo(int maxAmmo);

    float getAmmoPerSecond();

    float getRange();

    float getArc();

    float getArcFacing();

    float getCurrAngle();

    float getCooldown();

    float getCooldownRemaining();

    Vector2f getLocation();

    DamageAPI getDamage();

    DerivedWeaponStatsAPI getDerivedStats();

    enum AIHints {
        PD,
        PD_ONLY,
        PD_ALSO
    }

    enum WeaponSize {
        SMALL,
        MEDIUM,
        LARGE
    }

    /**
     * The game's WeaponType also has mixed slot types such as UNIVERSAL, HYBRID, SYNERGY and
     * COMPOSITE, which this stub lacks.
     */
    enum WeaponType {
        BALLISTIC,
        ENERGY,
        MISSILE,
        DECORATIVE,
        SYSTEM,
        LAUNCH_BAY,
        STATION_MODULE,
        BUILT_IN
    }

    interface DerivedWeaponStatsAPI {

        float getFluxPerSecond();

        float getDamagePerShot();

        float getDps();
    }
}
