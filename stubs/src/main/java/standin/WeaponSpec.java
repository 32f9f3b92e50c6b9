// 游戏的替身（stand-in for the game's weapon spec, not the game's code）: plain fields from the scenario file.
// A weapon uses ammo when its max ammo is above 0.
package standin;

import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import java.util.EnumSet;
import java.util.Set;

public class WeaponSpec implements WeaponSpecAPI, WeaponAPI.DerivedWeaponStatsAPI {

    String id, name;
    WeaponAPI.WeaponType type = WeaponAPI.WeaponType.BALLISTIC;
    WeaponAPI.WeaponSize size = WeaponAPI.WeaponSize.SMALL;
    int maxAmmo;
    float damagePerShot, fluxPerSecond, range, cooldown;
    Set<WeaponAPI.AIHints> hints = EnumSet.noneOf(WeaponAPI.AIHints.class);

    @Override public String getWeaponName() { return name; }
    @Override public WeaponAPI.WeaponType getType() { return type; }
    @Override public boolean usesAmmo() { return maxAmmo > 0; }
    @Override public int getMaxAmmo() { return maxAmmo; }
    @Override public WeaponAPI.DerivedWeaponStatsAPI getDerivedStats() { return this; }
    @Override public float getFluxPerSecond() { return fluxPerSecond; }
    @Override public float getDamagePerShot() { return damagePerShot; }
    @Override public float getDps() { return cooldown > 0f ? damagePerShot / cooldown : damagePerShot; }
}
