// 游戏的替身（stand-in for the game's projectile, not the game's code）: one shot that hits at once, with its
// damage (base = the weapon's damage per shot, modifier ×1 until a DamageDealtModifier changes it) and the
// result reported to DamageListeners (all of it to hull: no shields or armor here).
package standin;

import com.fs.starfarer.api.combat.BoundsAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;

import org.lwjgl.util.vector.Vector2f;

public class Shot implements DamagingProjectileAPI {

    final Weapon weapon;
    final Vector2f point;
    final Damage damage;
    final Result result = new Result();
    boolean done;

    Shot(Weapon weapon, Ship target) {
        this.weapon = weapon;
        this.point = new Vector2f(target.location);
        this.damage = new Damage(weapon.spec.damagePerShot);
    }

    @Override public WeaponAPI getWeapon() { return weapon; }
    @Override public ShipAPI getSource() { return weapon.ship; }
    @Override public boolean didDamage() { return done; }
    @Override public Vector2f getLocation() { return point; }
    @Override public Vector2f getVelocity() { return new Vector2f(); }
    @Override public float getCollisionRadius() { return 0f; }
    @Override public float getHitpoints() { return 0f; }
    @Override public CollisionClass getCollisionClass() { return null; }
    @Override public int getOwner() { return weapon.ship.getOwner(); }
    @Override public boolean isExpired() { return done; }
    @Override public BoundsAPI getExactBounds() { return null; }

    static final class Damage implements DamageAPI {
        private final float base;
        private final MutableStat modifier = new MutableStat(1f);

        Damage(float base) { this.base = base; }

        @Override public MutableStat getModifier() { return modifier; }
        @Override public float getDamage() { return base; }
    }

    static final class Result implements ApplyDamageResultAPI {
        float hull;

        @Override public float getDamageToShields() { return 0f; }
        @Override public float getTotalDamageToArmor() { return 0f; }
        @Override public float getDamageToHull() { return hull; }
        @Override public boolean isDps() { return false; }
    }
}
