/*
 * Works out where a fighter should land and which bay it belongs to, reading everything from the
 * game objects on each call and keeping no state. InterceptorRefit uses sourceBay and bayShip to
 * resolve the bay and its ship, and landingPoint to get the target for the approach. Every game
 * call is wrapped, so a failure comes back as null rather than an exception.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.FighterLaunchBayAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

/**
 * 着陆点几何与来源机库解析（纯计算、无状态）。
 */
final class LandingSite {

    private LandingSite() {}

    /**
     * 求着陆点：优先取机库给出的着陆位置；否则按机库槽位（取不到时用锚舰前方）
     * 相对锚舰位置与朝向推算。锚舰为空时用机库所在舰；都取不到时返回 null。
     */
    static Vector2f landingPoint(ShipAPI fighter, ShipAPI motherShip,
                                  FighterLaunchBayAPI bay) {
        Vector2f apiPoint = null;
        if (bay != null) {
            try { apiPoint = bay.getLandingLocation(fighter); } catch (Exception ignored) {}
        }
        // A new vector is returned, so a caller that changes it leaves the vector from the bay
        // untouched.
        if (apiPoint != null) return new Vector2f(apiPoint);

        {
            // The anchor is the given ship; when that is null, it is the bay's own ship.
            ShipAPI base = motherShip != null ? motherShip : bayShip(bay);
            if (base == null) return null;
            Vector2f motherLoc = base.getLocation();
            if (motherLoc == null) return null;

            float localX = 0f, localY = 0f;
            boolean hasLocal = false;
            if (bay != null) {
                try {
                    WeaponSlotAPI slot = bay.getWeaponSlot();
                    if (slot != null && slot.getLocation() != null) {
                        // The slot position is used as an offset in the anchor's own frame and is
                        // turned by the anchor's facing below.
                        localX = slot.getLocation().x;
                        localY = slot.getLocation().y;
                        hasLocal = true;
                    }
                } catch (Exception ignored) {}
            }
            if (!hasLocal) {
                // 无槽位时取锚舰正前方
                localX = Math.max(InterceptorAiTuning.LANDING_SITE_OFFSET_MIN, base.getCollisionRadius() * InterceptorAiTuning.LANDING_SITE_OFFSET_MULT);
                localY = 0f;
            }

            Vector2f rotated = FighterMotion.rotate(new Vector2f(localX, localY), base.getFacing());
            return new Vector2f(motherLoc.x + rotated.x, motherLoc.y + rotated.y);
        }
    }

    /**
     * 该机联队的来源机库；取不到时在母舰的机库中查找属于该联队的一个。
     * 找不到或出错时返回 null。
     */
    static FighterLaunchBayAPI sourceBay(ShipAPI fighter, ShipAPI motherShip) {
        FighterWingAPI wing = fighter == null ? null : fighter.getWing();
        if (wing == null) return null;
        try {
            FighterLaunchBayAPI source = wing.getSource();
            // The wing's own source bay wins. The carrier's bays are searched only when it is
            // missing or cannot be read.
            if (source != null) return source;
        } catch (Exception ignored) {}
        if (motherShip == null) return null;
        try {
            List<FighterLaunchBayAPI> bays = motherShip.getLaunchBaysCopy();
            if (bays == null) return null;
            for (FighterLaunchBayAPI bay : bays) {
                // The bay's wing is compared by reference, and the first bay in list order wins.
                if (bay != null && bay.getWing() == wing) return bay;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 机库所在舰；机库为空或出错时返回 null。 */
    static ShipAPI bayShip(FighterLaunchBayAPI bay) {
        if (bay == null) return null;
        try {
            return bay.getShip();
        } catch (Exception e) {
            return null;
        }
    }
}
