/*
 * Lists the weapons on a ship variant that can take part in the cargo-to-ammo conversion. It walks
 * the fitted slots in order and skips decorative slots and slots with no weapon spec. For each
 * remaining weapon it reads the damage per shot and keeps the weapon only if
 * CargoToAmmoMath.isEligible accepts it. Each kept weapon becomes a CargoSlot with its slot id,
 * display name and damage. The helper readers return 0 or null when a read fails, so callers never
 * see an exception.
 */
package com.melvarix.stardock.cargoammo;

import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.melvarix.stardock.core.SlotInfo;
import com.melvarix.stardock.support.ShipReaders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Enumerates a ship's weapons eligible for the cargo→ammo conversion. A weapon counts when it uses
 * ammo and does positive damage per shot; decorative slots are skipped.
 */
public final class CargoAmmoConversion {

    private CargoAmmoConversion() {}

    /**
     * Stores the damage in a public field and also returns it through the damagePerShot() override
     * from SlotInfo.
     */
    public static class CargoSlot extends SlotInfo {
        public final float damagePerShot;

        public CargoSlot(String slotId, String name, float damagePerShot) {
            super(slotId, name);
            this.damagePerShot = damagePerShot;
        }

        @Override public float damagePerShot() { return damagePerShot; }
    }

    /** All eligible ammo weapons, in fitted-slot order. */
    public static List<CargoSlot> collectEligible(ShipVariantAPI variant) {
        List<CargoSlot> out = new ArrayList<>();
        // A null variant or slot list gives an empty list, never null, because CargoToAmmoText
        // calls isEmpty on the result.
        if (variant == null) return out;
        Collection<String> slots = variant.getFittedWeaponSlots();
        if (slots == null) return out;
        for (String slotId : slots) {
            // An exception while reading one slot drops only that slot, and the loop goes on to
            // the next one.
            try {
                WeaponSlotAPI wslot = variant.getSlot(slotId);
                // A null slot is not skipped here; only a slot known to be decorative is skipped.
                if (wslot != null && wslot.isDecorative()) continue;
                WeaponSpecAPI spec = variant.getWeaponSpec(slotId);
                if (spec == null) continue;
                // The damage is 0 when the derived stats are missing or cannot be read. isEligible
                // rejects 0, so such a weapon is dropped even if it uses ammo.
                float dph = damagePerShotOf(spec);
                if (!CargoToAmmoMath.isEligible(spec.usesAmmo(), dph)) continue;
                out.add(new CargoSlot(slotId,
                        ShipReaders.displayNameOf(spec, variant.getWeaponId(slotId)), dph));
            } catch (Throwable ignored) {
                // Skip a weapon whose data can't be read.
            }
        }
        return out;
    }

    public static float damagePerShotOf(WeaponSpecAPI spec) {
        try {
            return spec.getDerivedStats() != null ? spec.getDerivedStats().getDamagePerShot() : 0f;
        } catch (Throwable t) {
            return 0f;
        }
    }

    public static WeaponSpecAPI specOf(ShipVariantAPI variant, String slotId) {
        try {
            return variant != null ? variant.getWeaponSpec(slotId) : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
