/*
 * Wraps the AI script that a ship system's spec supplies: initOnce fetches and initializes it a
 * single time, and advance then steps it each frame. Before each step, advance publishes the
 * chosen target through the ship's AI flags, then passes the missile and collision danger
 * directions from CombatQueries. When the spec gives no script or init throws, script stays null
 * and advance does nothing.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipSystemSpecAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;

/**
 * 取出系统规格声明的 AI 脚本（{@code ShipSystemSpecAPI.getAIScript()}），初始化一次后逐帧驱动。
 *
 * 脚本取不出或初始化抛错时安静退化（置 script=null，不再推进）；本类本身不打日志。
 */
final class SystemScriptBridge {

    /**
     * Non-null only after init succeeded; advance and hasScript use it as the only gate.
     */
    private ShipSystemAIScript script;
    private boolean initTried;

    /** 取系统 AI 脚本并初始化一次。 */
    void initOnce(ShipAPI ship, ShipSystemAPI system, ShipSystemSpecAPI spec) {
        if (initTried) return;
        // Set before the attempt, so a scriptless spec or a throwing init is never retried on
        // later calls.
        initTried = true;
        try {
            ShipSystemAIScript s = spec.getAIScript();
            if (s == null) return;
            ShipwideAIFlags flags = ship.getAIFlags();
            CombatEngineAPI engine = FighterMotion.rawEngine();
            s.init(ship, system, flags, engine);
            // Assigned only after init returns, so an init that throws leaves script null.
            script = s;
        } catch (Throwable ignored) {
            script = null;
        }
    }

    boolean hasScript() { return script != null; }

    /** 逐帧同步系统目标并推进系统脚本。 */
    void advance(float amount, CombatEngineAPI engine, ShipAPI ship, CombatEntityAPI target) {
        if (script == null) return;
        ShipAPI targetShip = CombatQueries.visibleTarget(engine, ship, target);
        // The flag is written before script.advance so the script reads this frame's target.
        setSystemTarget(ship, targetShip);
        script.advance(amount, CombatQueries.missileDangerDir(engine, ship),
                CombatQueries.collisionDangerDir(engine, ship), targetShip);
    }

    /** 把选好的目标写入 TARGET_FOR_SHIP_SYSTEM flag，供系统脚本读取。 */
    private static void setSystemTarget(ShipAPI ship, ShipAPI target) {
        try {
            ShipwideAIFlags flags = ship.getAIFlags();
            if (flags == null) return;
            flags.setFlag(ShipwideAIFlags.AIFlags.TARGET_FOR_SHIP_SYSTEM, 1f, target);
        } catch (Throwable ignored) {
            // 不支持 setFlag 时安静退化
        }
    }
}
