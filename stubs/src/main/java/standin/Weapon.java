// 游戏的替身（stand-in for the game's weapon, not the game's code）: a weapon on a built ship. Its max ammo
// is the spec's under the ship's ammo bonus for its type, and it starts full. In combat it fires once its
// cooldown is ready, at its ship's target when in range, else at the nearest enemy in range (range reaches
// the target's collision radius); a shot hits at once (Engine.hit).
package standin;

import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import org.lwjgl.util.vector.Vector2f;

public class Weapon implements WeaponAPI {

    final WeaponSpec spec;
    final Slot slot;
    final ShipAPI ship;
    int ammo, maxAmmo;
    float cooldownRemaining;

    Weapon(WeaponSpec spec, Slot slot, ShipAPI ship, int maxAmmo) {
        this.spec = spec;
        this.slot = slot;
        this.ship = ship;
        this.maxAmmo = maxAmmo;
        this.ammo = maxAmmo;
    }

    @Override public String getId() { return spec.id; }
    @Override public WeaponSpecAPI getSpec() { return spec; }
    @Override public WeaponSlotAPI getSlot() { return slot; }
    @Override public WeaponType getType() { return spec.type; }
    @Override public WeaponSize getSize() { return spec.size; }
    @Override public boolean hasAIHint(AIHints hint) { return spec.hints.contains(hint); }
    @Override public boolean isDecorative() { return spec.type == WeaponType.DECORATIVE; }
    @Override public boolean isDisabled() { return false; }
    @Override public boolean usesAmmo() { return spec.usesAmmo(); }
    @Override public int getAmmo() { return ammo; }
    @Override public void setAmmo(int ammo) { this.ammo = ammo; }
    @Override public int getMaxAmmo() { return maxAmmo; }
    @Override public void setMaxAmmo(int maxAmmo) { this.maxAmmo = maxAmmo; }
    @Override public float getAmmoPerSecond() { return 0f; }
    @Override public float getRange() { return spec.range; }
    @Override public float getArc() { return 360f; }
    @Override public float getArcFacing() { return 0f; }
    @Override public float getCurrAngle() { return ship.getFacing(); }
    @Override public float getCooldown() { return spec.cooldown; }
    @Override public float getCooldownRemaining() { return cooldownRemaining; }
    @Override public Vector2f getLocation() { return ship.getLocation(); }
    @Override public DamageAPI getDamage() { return null; }
    @Override public DerivedWeaponStatsAPI getDerivedStats() { return spec; }

    /** 一帧：冷却走完、有弹、射程内有敌舰（含战机）就开一炮。 */
    void advance(float amount, Engine engine) {
        cooldownRemaining = Math.max(0f, cooldownRemaining - amount);
        if (cooldownRemaining > 0f || isDecorative() || (usesAmmo() && ammo <= 0)) return;
        Ship target = engine.targetInRange((Ship) ship, ship.getShipTarget(), spec.range);
        if (target == null) return;
        cooldownRemaining = spec.cooldown;
        if (usesAmmo()) ammo--;
        engine.hit(this, target);
    }
}
