/*
 * Cancels some projectile hits on fighters and drones from non-PD ballistic weapons.
 * AntiFighterRule makes each test and Math.random supplies the roll.
 */
package com.melvarix.stardock.antifighter;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;
import com.melvarix.stardock.core.AntiFighterTuning;

import org.lwjgl.util.vector.Vector2f;

/*
 * AntiFighterDamageModifier · 非 PD 的大/中口径弹道武器打战机/无人机时按概率无效化
 *
 *  - 只处理弹体（DamagingProjectileAPI）对战机/无人机的命中
 *  - 大槽 0.4、中槽 0.2，其余情形不改动
 *  - 由 {@link AntiFighterPlugin} 注册到战斗监听器
 */
public final class AntiFighterDamageModifier implements DamageDealtModifier {

    /** 伤害修正来源 id，同时作为返回值。 */
    private static final String MOD_KEY = AntiFighterTuning.DAMAGE_MOD_ID;

    @Override
    public String modifyDamageDealt(Object param, CombatEntityAPI target,
                                    DamageAPI damage, Vector2f point, boolean shieldHit) {
        // Sources that are not projectiles return null and leave the damage untouched.
        if (!(param instanceof DamagingProjectileAPI)) {
            return null;
        }
        if (!AntiFighterRule.isFighterOrDrone(target)) {
            return null;
        }
        WeaponAPI weapon = ((DamagingProjectileAPI) param).getWeapon();
        if (weapon == null) {
            return null;
        }
        if (!AntiFighterRule.qualifies(weapon.getType(), weapon.getSize(),
                AntiFighterRule.isPd(weapon))) {
            return null;
        }
        // Math.random returns a value in [0, 1), so a hit is nullified with exactly the chance for
        // its slot size.
        if (!AntiFighterRule.shouldNullify(weapon.getSize(), Math.random())) {
            return null;
        }
        // 伤害乘 0：本发无效
        damage.getModifier().modifyMult(MOD_KEY, 0.0f);
        return MOD_KEY;
    }
}
