/*
 * Attaches the anti-fighter damage rule to a combat engine. ensureAttached adds one instance of
 * this plugin per engine. On each frame the plugin tries to register AntiFighterDamageModifier
 * with the engine's listener manager until the registration is confirmed, then logs the mount
 * once.
 */
package com.melvarix.stardock.antifighter;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.listeners.CombatListenerManagerAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.melvarix.stardock.core.AntiFighterTuning;
import com.melvarix.stardock.core.Formatting;
import com.melvarix.stardock.support.HullmodLog;

import java.util.List;

import org.apache.log4j.Logger;

/*
 * AntiFighterPlugin · 对空规则的挂载
 *
 *  - ensureAttached 把本插件幂等地挂到战斗引擎上
 *  - advance 逐帧检查，直到 {@link AntiFighterDamageModifier} 注册生效；生效后记一次日志
 */
public final class AntiFighterPlugin extends BaseEveryFrameCombatPlugin {

    private static final String LOG_PREFIX = "[star_dock_hullmods] ";

    /** 挂载失败只上报一次。 */
    private static boolean attachWarned;

    /** 伤害监听器已确认注册生效。 */
    private boolean registered;

    /** 「已挂载」日志只打一次。 */
    private boolean mountLogged;

    /** 注册未生效的警告只上报一次。 */
    private boolean registerWarned;

    /**
     * 在战斗引擎上幂等挂载本插件；engine 为 null 时直接返回。
     */
    public static void ensureAttached(CombatEngineAPI engine) {
        if (engine == null) {
            return;
        }
        try {
            // The class check means that repeated calls, such as one per ship AI pick, add nothing
            // after the first.
            if (engine.hasPluginOfClass(AntiFighterPlugin.class)) {
                return;
            }
            engine.addPlugin(new AntiFighterPlugin());
        } catch (Throwable t) {
            if (!attachWarned) {
                attachWarned = true;
                logger().warn(LOG_PREFIX + "对空规则：挂载失败（本场不生效）", t);
            }
        }
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) {
            return;
        }
        ensureRegistered(engine);
        // The mount message is logged on the first frame where registration is confirmed, and
        // never again for this plugin.
        if (registered && !mountLogged) {
            mountLogged = true;
            logger().info(LOG_PREFIX + "对空规则：已挂载（大槽 " + chanceText(AntiFighterTuning.LARGE_NULLIFY_CHANCE)
                    + " / 中槽 " + chanceText(AntiFighterTuning.MEDIUM_NULLIFY_CHANCE)
                    + "；全场敌我，含无人机）");
        }
    }

    /**
     * 把 {@link AntiFighterDamageModifier} 注册到引擎的监听器管理器；
     * 已有同类监听或新注册确认生效时置 registered，否则下帧重试。
     */
    private void ensureRegistered(CombatEngineAPI engine) {
        if (registered) {
            return;
        }
        CombatListenerManagerAPI manager = engine.getListenerManager();
        if (manager == null) {
            return;
        }

        // An existing listener of this class counts as registered, so a second modifier is not
        // added.
        if (manager.hasListenerOfClass(AntiFighterDamageModifier.class)) {
            registered = true;
            return;
        }

        AntiFighterDamageModifier modifier = new AntiFighterDamageModifier();
        manager.addListener(modifier);

        // Registration is confirmed by asking the manager afterward. If the listener is not
        // present, the flag stays false and the next frame retries.
        if (manager.hasListener(modifier)) {
            registered = true;
            return;
        }

        if (!registerWarned) {
            registerWarned = true;
            logger().warn(LOG_PREFIX + "对空规则：伤害监听器注册未生效，本场规则不会工作（将继续重试，此后不再重复上报）");
        }
    }

    /** 日志用：把概率格式化为百分比文本。 */
    private static String chanceText(float chance) {
        // Scales the chance to a percentage before formatting it, then appends the percent sign.
        return Formatting.trim1(chance * 100f) + "%";
    }

    private static Logger logger() {
        return HullmodLog.of(AntiFighterPlugin.class);
    }
}
