/*
 * Tracks one fighter's return-to-carrier cycle across frames. update decides when resupply is
 * needed, and fly or flyOrdered are then called each frame. They steer through
 * InterceptorPilot.landingApproach toward a point from LandingSite, start the landing animation
 * within 75 of it, and, once the animation ends, take the fighter out of its wing and hand it to
 * the bay. Two separate sets of state live here: wantsRefit and flying for the self-decided refit,
 * and orderedBay and orderedLanding for landings that follow a wing return order. reset clears
 * only the first set. Failing game calls are logged or swallowed rather than passed on.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.FighterLaunchBayAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;
import com.melvarix.stardock.support.HullmodLog;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

/**
 * 拦截机的补给/返航状态：补给决议、飞回母舰着陆，以及外部返航指令下的着陆接管。
 *
 * <p>{@code wantsRefit} 一旦置位就保持，直到 {@link #reset()}。</p>
 */
final class InterceptorRefit {

    private final String label;                // 日志前缀

    private boolean flying = false;            // 已在飞回机库
    private boolean wantsRefit = false;        // 已决定补给；置位后保持到 reset
    private FighterLaunchBayAPI orderedBay = null;      // 外部返航指令使用的机库
    private boolean orderedLanding = false;    // 外部返航指令已进入着陆

    InterceptorRefit(String label) {
        this.label = label;
    }

    /** 是否已决定补给。 */
    boolean wantsRefit() { return wantsRefit; }

    /** 已决定补给或正在飞回机库。 */
    boolean isActive() { return wantsRefit || flying; }

    /**
     * 部署满 1 秒后，被召回且受损或需要补给时置位补给决议并下返航令；
     * 决议期间母舰不在则清除状态。
     */
    void update(ShipAPI fighter, ShipAPI motherShip, boolean recalled, boolean needsRearm) {
        // Nothing is decided during the first second of deployment.
        if (fighter.getFullTimeDeployed() < InterceptorAiTuning.REFIT_MIN_DEPLOYED_SECONDS) return;
        float hull = fighter.getHullLevel();
        // The decision is made only once. A recalled fighter with any hull loss qualifies (hull
        // 0.99 yes, 1.0 no), and so does any fighter that needsRearm reports as empty. flying is
        // cleared so the trip back starts fresh.
        if (!wantsRefit && ((recalled && hull < 1f) || needsRearm)) {
            wantsRefit = true;
            flying = false;
            if (motherShip != null) requestReturnOrder(fighter);
        }
        // Losing the carrier drops the decision, including one set a moment earlier in this same
        // call.
        if (wantsRefit && motherShip == null) {
            reset();
        }
    }

    /** 给该机下联队返航令，失败只记日志。 */
    private void requestReturnOrder(ShipAPI fighter) {
        if (fighter == null || fighter.getWing() == null) return;
        try {
            fighter.getWing().orderReturn(fighter);
        } catch (Throwable t) {
            // A failed order only leaves a log line; wantsRefit stays set, so fly can still bring
            // the fighter back to a bay directly.
            HullmodLog.of(InterceptorRefit.class).warn(label + "：下返航令失败，改走直接机库回收", t);
        }
    }

    /** 清除补给决议与飞行状态；外部着陆状态不受影响。 */
    void reset() {
        this.wantsRefit = false;
        this.flying = false;
    }

    /**
     * 返回该机在联队返航列表中的记录；没有记录或出错时返回 null。
     */
    static FighterWingAPI.ReturningFighter explicitOrder(ShipAPI fighter) {
        if (fighter == null || fighter.getWing() == null) return null;
        try {
            List<FighterWingAPI.ReturningFighter> list = fighter.getWing().getReturning();
            if (list == null) return null;
            for (FighterWingAPI.ReturningFighter rf : list) {
                // Matched by reference, and the first match wins.
                if (rf == null || rf.fighter != fighter) continue;
                return rf;
            }
        } catch (Throwable ignored) { /* 出错当作无记录 */ }
        return null;
    }

    /**
     * 是否需要补给：refit 计时已到 0，或有进攻武器但全部耗尽且无法自行补充。
     * 出错时返回 false。
     */
    static boolean needsRearm(ShipAPI fighter) {
        if (fighter == null) return false;
        try {
            // An expired refit timer is enough on its own, whatever the ammo.
            if (fighter.getFighterTimeBeforeRefit() <= 0f) return true;

            List<WeaponAPI> weapons = fighter.getAllWeapons();
            if (weapons == null) return false;
            boolean anyOffense = false;
            boolean anyServiceable = false;
            for (WeaponAPI w : weapons) {
                if (w == null || w.isDecorative()) continue;
                WeaponAPI.WeaponType t = w.getType();
                if (t == WeaponAPI.WeaponType.DECORATIVE || t == WeaponAPI.WeaponType.SYSTEM
                        || t == WeaponAPI.WeaponType.LAUNCH_BAY || t == WeaponAPI.WeaponType.STATION_MODULE) continue;
                // A single weapon without ammo makes the result false. Example: one missile rack
                // with max 4, ammo 0 and no regeneration gives true; adding one non-ammo gun gives
                // false.
                if (!w.usesAmmo()) {
                    // 不耗弹的武器始终可用
                    anyOffense = true;
                    anyServiceable = true;
                    continue;
                }
                int max = w.getMaxAmmo();
                if (max <= 0) continue;        // 无弹容量的武器不计
                anyOffense = true;
                // 无限弹、可自动装填或仍有弹药即视为可用
                if (max == Integer.MAX_VALUE || w.getAmmoPerSecond() > 0f || w.getAmmo() > 0) {
                    anyServiceable = true;
                }
            }
            if (!anyOffense) return false; // 无进攻武器，无需补给
            return !anyServiceable;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 外部返航指令是否已进入着陆。 */
    boolean hasOrderedLanding() { return orderedLanding; }

    /** 未处于外部着陆时清除缓存的机库。 */
    void clearExternalIfIdle() {
        if (!orderedLanding) orderedBay = null;
    }

    /**
     * 飞回来源机库着陆；机库所在舰取不到时以母舰为锚。
     */
    void fly(ShipAPI fighter, ShipAPI motherShip) {
        // flying is set before the bay lookup. When no bay is found, approachAndLand resets, which
        // clears flying again.
        flying = true;
        FighterLaunchBayAPI bay = LandingSite.sourceBay(fighter, motherShip);
        ShipAPI bayShip = LandingSite.bayShip(bay);
        approachAndLand(fighter, bay, bayShip != null ? bayShip : motherShip, false);
    }

    /**
     * 按外部返航指令着陆：依次使用指令中的机库、缓存的机库、来源机库；都没有时本帧不动作。
     */
    void flyOrdered(ShipAPI fighter, ShipAPI motherShip, FighterWingAPI.ReturningFighter order) {
        // Priority order: the bay in the order, then the cached bay, then the source bay.
        FighterLaunchBayAPI bay = order != null && order.bay != null ? order.bay : orderedBay;
        if (bay == null) bay = LandingSite.sourceBay(fighter, motherShip);
        if (bay == null) return;
        // The chosen bay is cached so later frames can go on even if the order no longer names
        // one.
        orderedBay = bay;
        ShipAPI bayShip = LandingSite.bayShip(bay);
        if (bayShip == null) bayShip = motherShip;
        approachAndLand(fighter, bay, bayShip, true);
    }

    /**
     * 接近着陆点，距点 75 以内开始降落动画；动画结束后交给机库回收。
     * 非外部指令时，缺少机库或着陆点则清除补给状态。
     */
    private void approachAndLand(ShipAPI fighter, FighterLaunchBayAPI bay, ShipAPI bayShip,
                                 boolean ordered) {
        // Only the self-decided refit is cleared; the ordered state is left for the caller to
        // manage.
        if (bay == null) {
            if (!ordered) reset();
            return;
        }
        // Once the fighter reports isLanding, later frames end in this branch instead of steering
        // again.
        if (fighter.isLanding()) {
            if (ordered) orderedLanding = true;
            if (!fighter.isFinishedLanding()) return;    // 等降落动画播完
            if (ordered) requestOrderedLanding(fighter, bay);
            else requestLanding(fighter, bay);
            return;
        }
        // bayShip may still be null; landingPoint then falls back to the bay's own ship.
        Vector2f point = LandingSite.landingPoint(fighter, bayShip, bay);
        if (point == null) {
            if (!ordered) reset();
            return;
        }
        // 速度匹配进场（见 InterceptorPilot.landingApproach）
        InterceptorPilot.landingApproach(fighter, point, bayShip);
        // The distance is measured after this frame's thrust has been given.
        if (Misc.getDistance(fighter.getLocation(), point) <= InterceptorAiTuning.REQUEST_LAND_DISTANCE) {
            try {
                fighter.beginLandingAnimation(bayShip);
                if (ordered) orderedLanding = true;
            } catch (Exception ex) {
                HullmodLog.of(InterceptorRefit.class).warn(label + (ordered
                        ? "：外部返航：播放降落动画失败" : "：播放降落动画失败"), ex);
            }
        }
    }

    /**
     * 自行补给的着陆收尾：从联队摘出后登记到机库，成功则清除补给状态。
     */
    private void requestLanding(ShipAPI fighter, FighterLaunchBayAPI bay) {
        if (bay == null) {
            reset();
            return;
        }
        try {
            // The fighter leaves its wing before being landed in the bay, and reset runs only when
            // every step succeeds.
            recycle(fighter);
            bay.makeCurrentIntervalFast();
            bay.land(fighter);
            reset();
        } catch (Exception ex) {
            HullmodLog.of(InterceptorRefit.class).warn(label + "：请求机库降落失败", ex);
        }
    }

    /**
     * 取消该机的返航并将其移出联队，各步出错均忽略。
     */
    private static void recycle(ShipAPI fighter) {
        FighterWingAPI wing = fighter.getWing();
        if (wing == null) return;
        // Each step is guarded on its own, so a failing stopReturning does not skip removeMember.
        try { wing.stopReturning(fighter); } catch (Throwable ignored) {}
        try { wing.removeMember(fighter); } catch (Throwable ignored) {}
    }

    /**
     * 外部返航指令的着陆收尾：登记到机库后清除外部着陆状态。
     */
    private void requestOrderedLanding(ShipAPI fighter, FighterLaunchBayAPI bay) {
        if (bay == null) {
            orderedLanding = false;
            orderedBay = null;
            return;
        }
        try {
            recycle(fighter);
            bay.makeCurrentIntervalFast();
            bay.land(fighter);
        } catch (Exception ex) {
            HullmodLog.of(InterceptorRefit.class).warn(label + "：外部返航：请求机库降落失败", ex);
        }
        // Unlike requestLanding, the ordered state is cleared even when landing fails.
        orderedLanding = false;
        orderedBay = null;
    }

}
