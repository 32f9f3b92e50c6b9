/*
 * Plans one movement intent per call for a fighter wing leader from explicit position, velocity,
 * goal and danger inputs, and writes direction, heading, speed, cost, brake flag and a reason code
 * into a Result the caller owns. Both entry points share planCore, which tries its cases in a
 * fixed order: a committed escape toward a caller-given point, holding a hook point while in
 * danger, fleeing to the nearest safe point, a straight run at the goal, a cost-weighted scan of
 * directions with hysteresis against the last direction, and finally stopping at the goal. Danger
 * is judged for the whole formation. Each layout slot is rotated into a direction, and DangerField
 * is queried at the resulting points. Separate helpers search rings of points for an escape
 * target, scale escape radii to the threat extent, and turn a distance into an escape time budget.
 * No state is kept between calls; continuity comes only from the previous direction the caller
 * passes back.
 */
package com.melvarix.stardock.fighterai;

import org.lwjgl.util.vector.Vector2f;

/**
 * 纯数学意图级规划器。
 *
 * <p>包级私有、无状态：只接收显式参数，把意图写入 {@link Result}。
 */
final class WingPlanner {

    /** 无（输出为 null）。 */
    static final int WHY_NONE = 0;
    /** 承诺式逃逸：朝调用方给出的逃生点飞行（或已到达）。 */
    static final int WHY_ESCAPE_POINT = 1;
    /** 当前位置危险时保持挂点。 */
    static final int WHY_HOLD_TARGET = 2;
    /** 当前位置危险：朝最近安全点逃离。 */
    static final int WHY_NEAREST_SAFE = 3;
    /** 无目标或已在 stopDistance 内：维持朝向 / 刹停。 */
    static final int WHY_STOP_AT_GOAL = 4;
    /** 直线直扑目标。 */
    static final int WHY_DIRECT_TO_GOAL = 5;
    /** 成本方向扫描选中的方向。 */
    static final int WHY_SAMPLED = 6;
    /** 新方向不足以优于上帧，沿用旧方向（滞回，防抖）。 */
    static final int WHY_KEEP_PREV = 7;

    /** 危险等级。 */
    private static final int PLANNER_SAFE = 0;
    /**
     * Levels are compared by numeric order (>=, <, max), so a higher number must mean greater
     * danger; DangerField.levelFor results are matched against these values.
     */
    private static final int PLANNER_LOW = 1;
    private static final int PLANNER_MEDIUM = 2;
    private static final int PLANNER_HIGH = 3;

    /** 仅静态用，不可实例化。 */
    private WingPlanner() {
    }

    /** 一次规划的输出意图（调用方预分配、每次覆盖写入）。 */
    static final class Result {
        /** 方向单位向量 x（可能为零向量）。 */
        float dirX;
        /**
         * Together with dirX it is built from cos/sin or a normalized difference. Both are zero
         * when the committed escape point has already been reached.
         */
        float dirY;
        /** 朝向（度）。 */
        float heading;
        /** 期望速度。 */
        float speed;
        /** 选中候选的成本。 */
        float cost;
        /** 是否应刹停。 */
        boolean brake;
        /** WHY_* 原因标签。 */
        int why;
    }

    /**
     * 不含承诺逃逸、中级危险回避与挂点保持的意图规划入口。
     *
     * @param ax,ay   领队位置
     * @param vx,vy   领队速度
     * @param heading 领队当前朝向（度，速度过低时作为扫描中心）
     * @param goalX,goalY 目标点
     * @param hasGoal 是否有目标
     * @param stopDistance 距目标的停止距离
     * @param maxSpeed   最高速度（亦用于前瞻距离）
     * @param moveMode   移动模式（null → SAFE）
     * @param owner      己方拥有者
     * @param danger     危险场（可 null）
     * @param layout     队形布局（可 null → 仅领队）
     * @param prevDirX,prevDirY 上帧方向（用于连续性）
     * @param out        意图输出（预分配）
     */
    static void plan(float ax, float ay, float vx, float vy, float heading,
                     float goalX, float goalY, boolean hasGoal, float stopDistance,
                     float maxSpeed, WingMoveMode moveMode, int owner,
                     DangerField danger, WingFormation.Layout layout,
                     float prevDirX, float prevDirY, Result out) {
        // Passes committedEscape=false, so escaping, the escape point and the hold target are
        // ignored, and the nearest-safe flight stays available as a danger response.
        planInternal(ax, ay, vx, vy, heading, goalX, goalY, hasGoal, stopDistance, maxSpeed,
                moveMode, owner, danger, layout, prevDirX, prevDirY,
                false, false, 0f, 0f, false, false, 0f, 0f, out);
    }

    /**
     * 带承诺逃逸、中级危险回避与挂点保持的完整意图入口。
     *
     * @param escaping    是否正在执行承诺逃逸
     * @param escapeX,escapeY 逃生点（escaping=true 时有效）
     * @param avoidMedium 是否回避中级危险
     * @param holdTarget  当前位置危险时是否保持挂点
     * @param holdTargetX,holdTargetY 挂点（holdTarget=true 时有效）
     */
    static void planCommitted(float ax, float ay, float vx, float vy, float heading,
                              float goalX, float goalY, boolean hasGoal, float stopDistance,
                              float maxSpeed, WingMoveMode moveMode, int owner,
                              DangerField danger, WingFormation.Layout layout,
                              float prevDirX, float prevDirY,
                              boolean escaping, float escapeX, float escapeY,
                              boolean avoidMedium, boolean holdTarget, float holdTargetX, float holdTargetY,
                              Result out) {
        // committedEscape=true disables the nearest-safe flight in planCore even when escaping is
        // false; danger is then handled only by the hold target and the direction scan.
        planInternal(ax, ay, vx, vy, heading, goalX, goalY, hasGoal, stopDistance, maxSpeed,
                moveMode, owner, danger, layout, prevDirX, prevDirY,
                true, escaping, escapeX, escapeY, avoidMedium, holdTarget, holdTargetX, holdTargetY, out);
    }

    /** 输出为 null 时不做任何事；否则把 planCore 的原因标签写入 {@link Result#why}。 */
    private static void planInternal(float ax, float ay, float vx, float vy, float heading,
                                     float goalX, float goalY, boolean hasGoal, float stopDistance,
                                     float maxSpeed, WingMoveMode moveMode, int owner,
                                     DangerField danger, WingFormation.Layout layout,
                                     float prevDirX, float prevDirY,
                                     boolean committedEscape, boolean escaping, float escapeX, float escapeY,
                                     boolean avoidMedium, boolean holdTarget, float holdTargetX, float holdTargetY,
                                     Result out) {
        // The null guard makes out optional for both entry points; why is written here from
        // planCore's return value, so every branch sets it.
        if (out == null) return;
        out.why = planCore(ax, ay, vx, vy, heading, goalX, goalY, hasGoal, stopDistance, maxSpeed,
                moveMode, owner, danger, layout, prevDirX, prevDirY,
                committedEscape, escaping, escapeX, escapeY, avoidMedium,
                holdTarget, holdTargetX, holdTargetY, out);
    }

    /** 核心规划：写入意图并返回 WHY_* 原因标签。 */
    private static int planCore(float ax, float ay, float vx, float vy, float heading,
                                float goalX, float goalY, boolean hasGoal, float stopDistance,
                                float maxSpeed, WingMoveMode moveMode, int owner,
                                DangerField danger, WingFormation.Layout layout,
                                float prevDirX, float prevDirY,
                                boolean committedEscape, boolean escaping, float escapeX, float escapeY, boolean avoidMedium,
                                boolean holdTarget, float holdTargetX, float holdTargetY,
                                Result out) {
        if (out == null) return WHY_NONE;
        // A null mode behaves as SAFE, whose canStop and floorSpeedFraction decide braking and
        // minimum speed in the later branches.
        WingMoveMode mode = moveMode == null ? WingMoveMode.SAFE : moveMode;

        // 承诺式逃逸：直接朝调用方给出的逃生点飞行。
        if (committedEscape && escaping) {
            // This branch comes before every danger check, so the escape point is followed even if
            // the current spot is dangerous.
            float dx = escapeX - ax, dy = escapeY - ay;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // Within 1e-4 of the escape point the direction is undefined, so the else branch stops
            // instead of dividing by a near-zero length.
            if (len > 1.0e-4f) {
                out.dirX = dx / len;
                out.dirY = dy / len;
                out.heading = FighterMotion.normalizeAngle(
                        (float) Math.toDegrees(Math.atan2(out.dirY, out.dirX)));
                out.speed = maxSpeed;
                out.cost = 0f;
                out.brake = false;
            } else {
                // 已在逃生点：按模式刹停或保持最低速度。
                out.dirX = 0f;
                out.dirY = 0f;
                out.heading = heading;
                // For example, a mode that can stop gets speed 0 and brake true; otherwise speed
                // is floorSpeedFraction·maxSpeed and brake stays false.
                out.speed = mode.canStop() ? 0f : mode.floorSpeedFraction() * maxSpeed;
                out.cost = 0f;
                out.brake = mode.canStop();
            }
            return WHY_ESCAPE_POINT;
        }

        // 速度过低时以当前朝向作为扫描中心。
        float speed = (float) Math.sqrt(vx * vx + vy * vy);
        // Below PLANNER_STOP_SPEED times maxSpeed the velocity angle is unreliable, so the scan is
        // centred on the heading; otherwise sample 0 is the current travel direction.
        float baseAngle = speed > maxSpeed * InterceptorAiTuning.PLANNER_STOP_SPEED
                ? (float) Math.toDegrees(Math.atan2(vy, vx)) : heading;

        float goalDx = 0f, goalDy = 0f, goalDist = 0f, goalDirX = 0f, goalDirY = 0f;
        if (hasGoal) {
            goalDx = goalX - ax;
            goalDy = goalY - ay;
            goalDist = (float) Math.sqrt(goalDx * goalDx + goalDy * goalDy);
            // A goal within 1e-4 leaves goalDir at zero. costFor then gives goalArc 1 for every
            // candidate.
            if (goalDist > 1.0e-4f) {
                goalDirX = goalDx / goalDist;
                goalDirY = goalDy / goalDist;
            }
        }

        // Scores the current spot with the formation rotated to the heading; the value is the
        // largest levelCost over the slots, a cost and not a level.
        float curDanger = dangerAt(ax, ay, heading, owner, danger, layout);
        // Both flags use the same threshold on that cost. Under planCommitted escapeDanger is
        // always false, and holdTarget can only be true there, so each entry point has at most one
        // of the two danger branches.
        boolean escapeDanger = !committedEscape && curDanger > 0.35999998f;
        boolean dangerHold = holdTarget && curDanger > 0.35999998f;
        if (dangerHold) {
            // 挂点与目标方向同侧时沿目标方向；否则朝挂点（挂点与当前位置重合时沿机头）。
            float dirX = goalDirX, dirY = goalDirY;
            float htx = holdTargetX - ax;
            float hty = holdTargetY - ay;
            float htDist = (float) Math.sqrt(htx * htx + hty * hty);
            // The hold point counts as on the attack route when it lies ahead along the goal
            // direction (positive dot product). With no goal, goalDir is zero, the dot is 0, and
            // the craft heads for the hold point.
            boolean onAttackRoute = htDist > 1.0e-4f
                    && (goalDirX * htx + goalDirY * hty > 0f);
            if (!onAttackRoute) {
                if (htDist > 1.0e-4f) {
                    dirX = htx / htDist;
                    dirY = hty / htDist;
                } else {
                    Vector2f noseDir = FighterMotion.unit(heading);
                    dirX = noseDir.x;
                    dirY = noseDir.y;
                }
            }
            out.dirX = dirX;
            out.dirY = dirY;
            out.heading = FighterMotion.normalizeAngle(
                    (float) Math.toDegrees(Math.atan2(dirY, dirX)));
            // Holding keeps the mode's floor speed and never brakes; for example, a floor fraction
            // of 0.2 with maxSpeed 300 gives 60.
            out.speed = mode.floorSpeedFraction() * maxSpeed;
            out.cost = 0f;
            out.brake = false;
            return WHY_HOLD_TARGET;
        }

        if (escapeDanger) {
            // 当前位置危险：忽略目标方向，先尝试朝最近安全点逃离。
            goalDirX = 0f;
            goalDirY = 0f;
            // nearestSafe returns null without a danger field or when no ring point has zero cost.
            // In that case, or when the point coincides with the craft, control falls through to
            // the scan below.
            Vector2f nearestSafePoint = nearestSafe(ax, ay, heading, owner, danger, layout);
            if (nearestSafePoint != null) {
                float dx = nearestSafePoint.x - ax, dy = nearestSafePoint.y - ay;
                float len = (float) Math.sqrt(dx * dx + dy * dy);
                if (len > 1.0e-4f) {
                    out.dirX = dx / len;
                    out.dirY = dy / len;
                    out.heading = FighterMotion.normalizeAngle(
                            (float) Math.toDegrees(Math.atan2(out.dirY,
                                    out.dirX)));
                    out.speed = maxSpeed;
                    out.cost = 0f;
                    out.brake = false;
                    return WHY_NEAREST_SAFE;
                }
            }
        }
        // Parsed as (hasGoal and outside stopDistance) or escapeDanger, so a failed nearest-safe
        // search still scans even with no goal or at the goal.
        if (hasGoal && !(goalDist <= Math.max(0f, stopDistance)) || escapeDanger) {
            if (hasGoal && !escapeDanger) {
                // 直线上无 HIGH（回避中级时也无 MEDIUM）则直扑目标。
                float gAngle = (float) Math.toDegrees(Math.atan2(goalDirY, goalDirX));
                boolean straightHasMedium = avoidMedium
                        && hasLevelAlong(gAngle, ax, ay, maxSpeed, owner, danger, layout, PLANNER_MEDIUM);
                if (!hasHighAlong(gAngle, ax, ay, maxSpeed, owner, danger, layout) && !straightHasMedium) {
                    out.dirX = goalDirX;
                    out.dirY = goalDirY;
                    out.heading = FighterMotion.normalizeAngle(gAngle);
                    // Negative stopDistance counts as 0. For example, goalDist 500 and
                    // stopDistance 100 give remain 400; with a BRAKE_PER_DISTANCE of 0.5 and
                    // maxSpeed 300 the speed is min(300, 200) = 200, raised to the floor if lower.
                    float remain = Math.max(0f, goalDist - Math.max(0f, stopDistance));
                    out.speed = Math.max(mode.floorSpeedFraction() * maxSpeed,
                            Math.max(0f, Math.min(maxSpeed, remain * InterceptorAiTuning.BRAKE_PER_DISTANCE)));
                    out.cost = 0f;
                    out.brake = false;
                    return WHY_DIRECT_TO_GOAL;
                }
            }
            float bestCost = Float.MAX_VALUE;
            float bestAngle = baseAngle;
            // tieTurn holds the turn of the current best, so near-equal costs prefer the smallest
            // change from the heading.
            float tieTurn = Float.MAX_VALUE;
            // 从扫描中心起等分 16 个方向取最低成本；成本相近时取转向最小者。
            int samples = Math.max(1, InterceptorAiTuning.PLANNER_DIRECTIONS);
            float step = 360f / samples;
            for (int i = 0; i < samples; i++) {
                float candidateAngle = baseAngle + i * step;
                float cost = costFor(candidateAngle, ax, ay, heading, goalDirX, goalDirY, maxSpeed,
                        owner, danger, layout, avoidMedium);
                float turn = Math.abs(FighterMotion.signedAngleDiff(heading, candidateAngle));
                // The first candidate always beats Float.MAX_VALUE. A later one must be more than
                // 1e-4 cheaper, or within 1e-4 and need less turn.
                if (cost < bestCost - 1.0e-4f
                        || (Math.abs(cost - bestCost) <= 1.0e-4f && turn < tieTurn)) {
                    bestCost = cost;
                    bestAngle = candidateAngle;
                    tieTurn = turn;
                }
            }
            // 连续性：若新方向仅略优于上帧方向（差 < 0.05），沿用旧方向，消除边界两侧的来回抖动。
            boolean keptPrev = false;
            // An exactly zero previous vector means there is no earlier direction to keep.
            if (prevDirX != 0f || prevDirY != 0f) {
                float prevAngle = (float) Math.toDegrees(Math.atan2(prevDirY, prevDirX));
                float prevCost = costFor(prevAngle, ax, ay, heading, goalDirX, goalDirY, maxSpeed,
                        owner, danger, layout, avoidMedium);
                // prevAngle need not be one of the samples, so prevCost can fall below bestCost,
                // and the negative difference also keeps it. For example, best 0.40 and prev 0.43
                // with a hysteresis of 0.05 keep prev.
                if (prevCost - bestCost < InterceptorAiTuning.PLANNER_HYSTERESIS) {
                    bestAngle = prevAngle;
                    bestCost = prevCost;
                    keptPrev = true;
                }
            }
            float finalRadians = (float) Math.toRadians(bestAngle);
            out.dirX = (float) Math.cos(finalRadians);
            out.dirY = (float) Math.sin(finalRadians);
            out.heading = FighterMotion.normalizeAngle(bestAngle);
            float spd = maxSpeed;
            // When fleeing, the goal is ignored, so no distance-based slowing applies and speed
            // stays maxSpeed before the floor.
            if (hasGoal && !escapeDanger) {
                float remain = Math.max(0f, goalDist - Math.max(0f, stopDistance));
                float decel = remain * InterceptorAiTuning.BRAKE_PER_DISTANCE;
                if (decel < spd) spd = decel;
            }
            // 速度不低于模式的最低速度。
            float floor = mode.floorSpeedFraction() * maxSpeed;
            if (spd < floor) spd = floor;
            // The floor is applied after deceleration, so a goal just outside stopDistance still
            // gets at least floor speed; max(0, ...) keeps the result non-negative.
            out.speed = Math.max(0f, spd);
            out.cost = bestCost;
            out.brake = false;
            return keptPrev ? WHY_KEEP_PREV : WHY_SAMPLED;
        }

        // 无目标或已在停止距离内：维持目标方向（无目标或目标与领队重合时沿机头），按模式刹停或保持最低速度。
        boolean goalAhead = hasGoal && goalDist > 1.0e-4f;
        out.dirX = goalAhead ? goalDirX : FighterMotion.unit(heading).x;
        out.dirY = goalAhead ? goalDirY : FighterMotion.unit(heading).y;
        out.heading = goalAhead
                ? (float) Math.toDegrees(Math.atan2(goalDirY, goalDirX)) : heading;
        out.speed = mode.canStop() ? 0f : mode.floorSpeedFraction() * maxSpeed;
        out.cost = 0f;
        out.brake = mode.canStop();
        return WHY_STOP_AT_GOAL;
    }

    /** 方向前瞻上是否有 HIGH。 */
    private static boolean hasHighAlong(float angleDeg, float ax, float ay, float maxSpeed,
                                        int owner, DangerField danger, WingFormation.Layout layout) {
        return hasLevelAlong(angleDeg, ax, ay, maxSpeed, owner, danger, layout, PLANNER_HIGH);
    }

    /** 方向前瞻各点（含旋转后的编队槽位）是否有达到 minLevel 的危险。 */
    private static boolean hasLevelAlong(float angleDeg, float ax, float ay, float maxSpeed,
                                         int owner, DangerField danger, WingFormation.Layout layout,
                                         int minLevel) {
        // Without a danger field no direction is blocked, so planCore's straight run is taken
        // whenever a goal lies outside stopDistance.
        if (danger == null) return false;
        float rr = (float) Math.toRadians(angleDeg);
        float dirX = (float) Math.cos(rr), dirY = (float) Math.sin(rr);
        float[] look = InterceptorAiTuning.PLANNER_LOOKAHEAD;
        int slotCount = layout == null ? 1 : layout.count();
        for (int li = 0; li < look.length; li++) {
            // Each lookahead factor scales maxSpeed into a distance, so faster craft probe farther
            // along the same direction.
            float pax = ax + dirX * maxSpeed * look[li];
            float pay = ay + dirY * maxSpeed * look[li];
            for (int s = 0; s < slotCount; s++) {
                Vector2f slot = layout == null ? null : layout.slot(s);
                float rx = 0f, ry = 0f;
                if (slot != null) {
                    // Slot offsets are rotated by the candidate direction; for example, slot (0,
                    // 50) at 90° becomes (-50, 0) relative to the leader point.
                    rx = slot.x * dirX - slot.y * dirY;
                    ry = slot.x * dirY + slot.y * dirX;
                }
                // Returns at the first point that reaches minLevel, so later points and slots are
                // not queried.
                if (danger.levelFor(owner, pax + rx, pay + ry) >= minLevel) return true;
            }
        }
        return false;
    }

    /**
     * 单方向成本 = 前瞻各点最重等级成本（回避中级且命中 MEDIUM 时再加 1）+ 偏离目标方向 + 0.3 × 转向。
     */
    private static float costFor(float angleDeg, float ax, float ay, float heading,
                                 float goalDirX, float goalDirY, float maxSpeed,
                                 int owner, DangerField danger, WingFormation.Layout layout,
                                 boolean avoidMedium) {
        float r = (float) Math.toRadians(angleDeg);
        float dirX = (float) Math.cos(r), dirY = (float) Math.sin(r);
        float dangerCost = 0f;
        boolean mediumSeen = false;
        float[] look = InterceptorAiTuning.PLANNER_LOOKAHEAD;
        int slotCount = layout == null ? 1 : layout.count();
        for (int li = 0; li < look.length; li++) {
            float pax = ax + dirX * maxSpeed * look[li];   // 领队前瞻落点
            float pay = ay + dirY * maxSpeed * look[li];
            // nearHigh is sampled once at the leader point and applied to every slot at that
            // lookahead step.
            boolean nearHigh = danger != null && danger.nearHigh(owner, pax, pay);
            for (int s = 0; s < slotCount; s++) {
                Vector2f slot = layout == null ? null : layout.slot(s);
                float rx = 0f, ry = 0f;
                if (slot != null) {   // 把编队槽位旋转到 dir 系并加到落点 → 该槽位队员的代表点
                    rx = slot.x * dirX - slot.y * dirY;
                    ry = slot.x * dirY + slot.y * dirX;
                }
                int lvl = danger == null ? PLANNER_SAFE : danger.levelFor(owner, pax + rx, pay + ry);
                if (lvl >= PLANNER_MEDIUM) mediumSeen = true;
                // levelCostWithMargin adds the margin to SAFE, LOW and MEDIUM alike, so even a
                // safe slot near HIGH costs something.
                float levelCost = danger == null ? 0f : levelCostWithMargin(lvl, nearHigh);
                if (levelCost > dangerCost) dangerCost = levelCost;   // 取最重样本
            }
        }
        // The re-entry cost is added once per direction, however many samples hit MEDIUM or above.
        if (avoidMedium && mediumSeen) dangerCost += InterceptorAiTuning.PLANNER_MEDIUM_REENTRY_COST;
        float dot = dirX * goalDirX + dirY * goalDirY;
        // goalArc runs from 0 (toward the goal) to 2 (away). For example, with no danger, a
        // candidate 90° from both goal and heading costs GOAL_WEIGHT·1 + TURN_WEIGHT·(90/180).
        float goalArc = 1f - dot;                       // 离目标方向越远代价越高
        float turnL1 = Math.abs(FighterMotion.signedAngleDiff(heading, angleDeg)) / 180f; // 归一化转向
        return InterceptorAiTuning.PLANNER_DANGER_WEIGHT * dangerCost
                + InterceptorAiTuning.PLANNER_GOAL_WEIGHT * goalArc
                + InterceptorAiTuning.PLANNER_TURN_WEIGHT * turnL1;
    }

    /** 危险等级成本：HIGH=3、MEDIUM=0.35、LOW=0.1、其余 0。 */
    private static float levelCost(int level) {
        // Any level other than the three named ones, SAFE included, maps to 0.
        if (level == PLANNER_HIGH) return InterceptorAiTuning.PLANNER_HIGH_DANGER_COST;
        if (level == PLANNER_MEDIUM) return InterceptorAiTuning.PLANNER_MEDIUM_DANGER_COST;
        if (level == PLANNER_LOW) return InterceptorAiTuning.PLANNER_LOW_DANGER_COST;
        return 0f;
    }

    /** 靠近高危时，非 HIGH 等级的成本再加 0.8。 */
    static float levelCostWithMargin(int level, boolean nearHigh) {
        float c = levelCost(level);
        if (nearHigh && level != PLANNER_HIGH) c += InterceptorAiTuning.PLANNER_HIGH_MARGIN_COST;
        return c;
    }

    /**
     * 按默认逃出半径由近到远、每圈 32 个方向，返回编队危险成本为零的第一个点；找不到返回 null。
     */
    static Vector2f nearestSafe(float nowX, float nowY, float headingDeg, int owner, DangerField danger, WingFormation.Layout layout) {
        // Without a danger field there is nothing to flee, so null is returned and planCore falls
        // back to scanning.
        if (danger == null) return null;
        float[] radii = InterceptorAiTuning.PLANNER_ESCAPE_RADII;
        // Rings are tried in array order and directions from angle 0 upward, so the first
        // zero-cost point found wins, not the closest-to-threat-free or best-scored one.
        int dirCount = 32;
        for (int ri = 0; ri < radii.length; ri++) {
            float r = radii[ri];
            for (int i = 0; i < dirCount; i++) {
                double ang = Math.toRadians((i * 360.0) / dirCount);
                float tx = nowX + (float) Math.cos(ang) * r, ty = nowY + (float) Math.sin(ang) * r;
                // dangerAt is cost-based, so a point passes only if every slot's levelCost is
                // within 1e-4 of zero, with slots rotated by the current heading rather than the
                // travel direction.
                if (dangerAt(tx, ty, headingDeg, owner, danger, layout) <= 1.0e-4f) {
                    return new Vector2f(tx, ty);
                }
            }
        }
        return null;
    }

    /** 编队在给定位置与朝向下的最高危险等级。 */
    static int worstLevel(float nowX, float nowY, float headingDeg, int owner,
                          DangerField danger, WingFormation.Layout layout) {
        // Gives package callers the level form of the check that dangerAt scores as a cost.
        return formationLevel(nowX, nowY, headingDeg, owner, danger, layout);
    }

    /** 把各槽位按朝向旋转后逐个查询危险等级，取最大值。 */
    private static int formationLevel(float tx, float ty, float headingDeg, int owner,
                                      DangerField danger, WingFormation.Layout layout) {
        // Rotates slots by the heading, unlike hasLevelAlong and costFor, which rotate by the
        // candidate direction.
        if (danger == null) return PLANNER_SAFE;
        float radians = (float) Math.toRadians(headingDeg);
        float headingX = (float) Math.cos(radians), headingY = (float) Math.sin(radians);
        int slotCount = layout == null ? 1 : layout.count();
        int worst = PLANNER_SAFE;
        for (int si = 0; si < slotCount; si++) {
            Vector2f slot = layout == null ? null : layout.slot(si);
            float slotX = 0f, slotY = 0f;
            if (slot != null) { slotX = slot.x * headingX - slot.y * headingY; slotY = slot.x * headingY + slot.y * headingX; }
            int level = danger.levelFor(owner, tx + slotX, ty + slotY);
            if (level > worst) worst = level;
        }
        return worst;
    }

    /** 逃出点搜索结果。 */
    static final class EscapePoint {
        /** 落点坐标。 */
        float x, y;
        /** 自当前位置至落点的距离。 */
        float distance;
        /** 落点处的编队危险等级。 */
        int level;
        /** 命中的通道（1 = 全安全，2 = 比当前更轻，3 = 最轻可达）。 */
        int pass;
    }

    /**
     * 沿 32 个方向、按 {@link #escapeRadii} 的各半径扫描编队危险等级（{@link #formationLevel}），依次取：
     * 通道 1 任意半径上的全安全点；通道 2 半径 ≥160 且比当前等级更轻的最轻点；通道 3 半径 ≥160 的最轻点。
     * 同等级下 {@link #escapeScore} 越小越优（半径小、朝 away 方向）。
     *
     * @param awayX,awayY 远离威胁的方向（零长则不偏向任何方向）
     * @param out         命中落点与通道回写（预分配）
     * @return 是否找到落点
     */
    static boolean findEscapePoint(float ax, float ay, float heading, int owner,
                                   DangerField danger, WingFormation.Layout layout,
                                   float awayX, float awayY, EscapePoint out) {
        // anchorLevel is the formation's level where it stands now. Pass 2 accepts only points
        // strictly lighter than it, so it never fires when the anchor is SAFE.
        if (out == null || danger == null) return false;
        int anchorLevel = formationLevel(ax, ay, heading, owner, danger, layout);
        // Radii scale with the threat extent; a non-positive extent falls back to the default
        // table.
        float[] radii = escapeRadii(danger.threatExtent(owner));
        float alen = (float) Math.sqrt(awayX * awayX + awayY * awayY);
        // A zero away vector leaves the dot at 0 for every direction, so every score becomes
        // r·(1+0.5·bias) and only the radius decides.
        float uax = alen > 1.0e-4f ? awayX / alen : 0f, uay = alen > 1.0e-4f ? awayY / alen : 0f;
        // 通道 2、3 要求的最小逃出半径。
        float minProgress = InterceptorAiTuning.ESCAPE_MIN_PROGRESS;
        // 通道 1：全安全点，得分最小者胜。
        boolean haveSafe = false; float bestSx = 0, bestSy = 0, bestSs = 0;
        // 通道 2：比当前更轻的点，等级最低者胜，同级得分最小者胜。
        boolean haveBetter = false; float bestBx = 0, bestBy = 0, bestBs = 0; int bestBl = Integer.MAX_VALUE;
        // 通道 3：任意点，等级最低者胜，同级得分最小者胜。
        boolean haveAny = false; float bestAx = 0, bestAy = 0, bestAs = 0; int bestAl = Integer.MAX_VALUE;
        int dirCount = 32;
        for (int ri = 0; ri < radii.length; ri++) {
            float r = radii[ri];
            for (int i = 0; i < dirCount; i++) {
                double ang = Math.toRadians((i * 360.0) / dirCount);
                float ddx = (float) Math.cos(ang), ddy = (float) Math.sin(ang);
                float tx = ax + ddx * r, ty = ay + ddy * r;
                int lvl = formationLevel(tx, ty, heading, owner, danger, layout);
                float score = escapeScore(ddx, ddy, r, uax, uay);
                // Pass 1 ignores minProgress, so a safe point on the smallest ring can win.
                if (lvl == PLANNER_SAFE && (!haveSafe || score < bestSs)) {
                    haveSafe = true; bestSx = tx; bestSy = ty; bestSs = score;
                }
                // Lower level beats lower score; the score only breaks ties within the same level.
                if (lvl < anchorLevel && r >= minProgress
                        && (!haveBetter || lvl < bestBl || (lvl == bestBl && score < bestBs))) {
                    haveBetter = true; bestBx = tx; bestBy = ty; bestBs = score; bestBl = lvl;
                }
                // Pass 3 takes any point at or beyond minProgress, so the search fails only when
                // no point is safe and every radius is below minProgress.
                if (r >= minProgress && (!haveAny || lvl < bestAl || (lvl == bestAl && score < bestAs))) {
                    haveAny = true; bestAx = tx; bestAy = ty; bestAs = score; bestAl = lvl;
                }
            }
        }
        // Passes are checked in priority order after the full scan; within a pass, strict < keeps
        // the earliest candidate on ties.
        if (haveSafe) return fill(out, ax, ay, bestSx, bestSy, PLANNER_SAFE, 1);
        if (haveBetter) return fill(out, ax, ay, bestBx, bestBy, bestBl, 2);
        if (haveAny) return fill(out, ax, ay, bestAx, bestAy, bestAl, 3);
        return false;
    }

    private static boolean fill(EscapePoint out, float ax, float ay,
                                float tx, float ty, int level, int pass) {
        // distance equals the ring radius up to float rounding, since every candidate lies on a
        // circle around the anchor.
        float ddx = tx - ax, ddy = ty - ay;
        out.x = tx; out.y = ty; out.level = level; out.pass = pass;
        out.distance = (float) Math.sqrt(ddx * ddx + ddy * ddy);
        return true;
    }

    /** 逃出点得分：r·(1 + 0.8·(1−awayDot)·0.5)，越小越优。 */
    private static float escapeScore(float ddx, float ddy, float r, float awayX, float awayY) {
        // With unit vectors the dot lies in [-1, 1]; straight away scores r and directly back
        // scores r·(1+bias). For example, r 200 with a bias of 0.8 at 90° gives 200·1.4 = 280.
        float awayDot = awayX * ddx + awayY * ddy;
        return r * (1f + InterceptorAiTuning.ESCAPE_OUTWARD_BIAS * (1f - awayDot) * 0.5f);
    }

    /** 按威胁范围缩放逃出半径（夹在 150~1800）；范围无效时用默认半径表。 */
    static float[] escapeRadii(float threatExtent) {
        // The negated test also catches NaN. This branch returns the tuning array itself, while
        // the scaled branch allocates a new array.
        if (!(threatExtent > 0f)) return InterceptorAiTuning.PLANNER_ESCAPE_RADII;
        float[] frac = InterceptorAiTuning.ESCAPE_RADIUS_FRACTIONS;
        float[] radii = new float[frac.length];
        for (int i = 0; i < frac.length; i++) {
            // For example, extent 1000 with fractions 0.2 and 1.5 gives 200 and 1500 before
            // clamping to ESCAPE_RADIUS_MIN and ESCAPE_RADIUS_MAX.
            float r = threatExtent * frac[i];
            if (r < InterceptorAiTuning.ESCAPE_RADIUS_MIN) r = InterceptorAiTuning.ESCAPE_RADIUS_MIN;
            if (r > InterceptorAiTuning.ESCAPE_RADIUS_MAX) r = InterceptorAiTuning.ESCAPE_RADIUS_MAX;
            radii[i] = r;
        }
        return radii;
    }

    /** 逃出时间预算：距离 / 速度 × 1.3 + 0.6，夹在 3~10。 */
    static float escapeBudget(float distance, float maxSpeed) {
        // Speeds at or below 1 are treated as 1, which avoids division by zero or by a negative
        // speed.
        float v = maxSpeed > 1f ? maxSpeed : 1f;
        // For example, distance 600 and speed 300 with a factor of 1.3 and slack 0.6 give
        // 2·1.3+0.6 = 3.2 s, then clamped to at least 3 and at most ESCAPE_BUDGET_MAX.
        float sec = distance / v * InterceptorAiTuning.ESCAPE_BUDGET_FACTOR + InterceptorAiTuning.ESCAPE_BUDGET_SLACK;
        if (sec < 3f) sec = 3f;
        if (sec > InterceptorAiTuning.ESCAPE_BUDGET_MAX) sec = InterceptorAiTuning.ESCAPE_BUDGET_MAX;
        return sec;
    }

    /** 编队各槽位（按朝向旋转）等级成本的最大值。 */
    private static float dangerAt(float px, float py, float headingDeg, int owner,
                                  DangerField danger, WingFormation.Layout layout) {
        // Returns a cost rather than a level; planCore compares it against its danger threshold,
        // and nearestSafe against 1e-4.
        if (danger == null) return 0f;
        float radians = (float) Math.toRadians(headingDeg);
        float headingX = (float) Math.cos(radians), headingY = (float) Math.sin(radians);
        int slotCount = layout == null ? 1 : layout.count();
        float worst = 0f;
        for (int si = 0; si < slotCount; si++) {
            Vector2f slot = layout == null ? null : layout.slot(si);
            float slotX = 0f, slotY = 0f;
            if (slot != null) {
                slotX = slot.x * headingX - slot.y * headingY;
                slotY = slot.x * headingY + slot.y * headingX;
            }
            float c = levelCost(danger.levelFor(owner, px + slotX, py + slotY));
            if (c > worst) worst = c;
        }
        return worst;
    }
}
