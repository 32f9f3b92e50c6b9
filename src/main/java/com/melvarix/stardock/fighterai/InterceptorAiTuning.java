/*
 * Holds the fighter AI's tuning numbers as static constants visible within the package. In the
 * shown code, FlareSystems reads the weapon-range fallback, the missile-near distance, the flare
 * ammo and jammer values, the flak factors and count, and the shield flux limit.
 */
package com.melvarix.stardock.fighterai;

/** 战机 AI 的可调参数。 */
final class InterceptorAiTuning {
    /**
     * A private constructor with no call inside the class, so the class is never instantiated.
     */
    private InterceptorAiTuning() {
    }

    // ===== 通用哨兵 / 缺省值 =====
    /** 表示"从未发生"的时间哨兵值。 */
    public static final float NEVER_TIME = -9999f;
    /** 缺省交战距离，拿不到武器射程时兜底。 */
    public static final float COMBAT_RANGE_FALLBACK = 5000f;
    /** 交战距离额外加的缓冲距离。 */
    public static final float ENGAGE_RANGE_SLACK = 200f;
    /** 空战目标复扫冷却。 */
    public static final float TARGET_RESCAN_AIR = 0.5f;
    public static final float TARGET_SEARCH_RANGE_MULT = 2f;
    public static final float TARGET_HIDING_SCAN_RADIUS = 500f;
    public static final float TARGET_SPEED_ESCAPE_MULT = 1.05f;
    public static final float TARGET_ESCAPE_REACH_MULT = 1.2f;
    public static final float ATTACK_FALLBACK_RESCAN = 0.5f;
    public static final float ATTACK_RANGE_RATIO = 0.8f;
    // 武器最大射程下限
    public static final float ENGAGE_RANGE_MIN_WEAPON_RANGE = 100f;
    public static final float TARGET_THICKNESS_FALLBACK_FRACTION = 0.45f;

    // ===== 转向 / 射程 =====
    public static final float TURN_TO_TARGET_DISTANCE = 1500f;
    // setFacing 残差容差
    public static final float SET_FACING_ANGLE = 3f;
    // 兜底转向加速度
    public static final float FALLBACK_TURN_ACCEL = 360f;
    // 拿不到武器射程时使用的缺省射程
    public static final float DEFAULT_WEAPON_RANGE = 600f;
    public static final float RANGE_RECHECK_SECONDS = 0.5f;

    // ===== 跟随 / 移动 =====
    public static final float BRAKE_PER_DISTANCE = 2f;
    public static final float MIN_CLOSING_FRACTION = 0.25f;
    public static final float DEFAULT_ARRIVE_DISTANCE = 40f;
    public static final float STOP_SPEED_FRACTION = 0.1f;
    public static final float MOVE_MEDIUM_FLOOR_SPEED = 0.5f;
    public static final float MOVE_HIGH_FLOOR_SPEED = 0.7f;

    // ===== 归航 / 着舰 =====
    public static final float REFIT_MIN_DEPLOYED_SECONDS = 1f;
    // 开始减速的距离
    public static final float DECEL_START_DISTANCE = 400f;
    public static final float REQUEST_LAND_DISTANCE = 75f;
    public static final float LANDING_SITE_OFFSET_MIN = 30f;
    public static final float LANDING_SITE_OFFSET_MULT = 0.6f;
    public static final float RECALL_ARRIVE_DISTANCE = 150f;
    // 阻路绕行: "被卡住"判定所需的持续时长
    public static final float WANDER_HEADING_HOLD = 3f;
    // 阻路绕行: 每次换向的步进角
    public static final float WANDER_HEADING_STEP = 40f;

    // ===== 待机 / 编队 =====
    public static final float RETREAT_MARGIN = 600f;
    public static final float IDLE_SIDE_OFFSET_MULT = 1.2f;
    public static final float FORCE_RETURN_GIVEUP_MULT = 1.2f;
    /**
     * The integer literals here and on the next line widen to float, the same as writing 100f and
     * 80f.
     */
    public static final float FORCE_RETURN_ARRIVE_DISTANCE = 100;
    public static final float IDLE_ARRIVE_DISTANCE = 80;
    public static final float FORMATION_MIN_LEADER_RADIUS = 4f;
    public static final float IDLE_WING_FAN_DEG = 12f;
    public static final float FORMATION_V_ANGLE = 130f;
    public static final float FORMATION_CLAW_BASE_ANGLE = 90;
    public static final float FORMATION_CLAW_LAYER_STEP = 15f;
    public static final float FORMATION_DIAMOND_SHRINK = 1.41f;
    public static final float IDLE_ARRIVAL_MIN = 10f;
    public static final float IDLE_ARRIVAL_RADIUS_FRACTION = 0.5f;
    public static final float IDLE_SIDE_MIN_OFFSET = 100f;
    public static final int RECALL_FAN_SLOTS = 3;
    public static final float RECALL_CENTER_SPACING_MULT = 2f;

    // ===== 主动系统 =====
    /** 系统触发判定节流间隔。 */
    public static final float SYSTEM_CHECK_INTERVAL = 0.2f;
    // 贴近判定距离
    public static final float SYSTEM_CLOSE_DISTANCE = 700f;
    public static final float SYSTEM_HULL_LOW = 0.3f;
    public static final float SYSTEM_HULL_DEFENSIVE = 0.85f;
    public static final float SYSTEM_HULL_PHASE = 0.6f;
    public static final float SYSTEM_FLUX_CAP = 0.9f;
    public static final float SYSTEM_COLLISION_MARGIN = 100f;
    public static final float SYSTEM_INITIAL_DELAY = 0.15f;
    public static final float SYSTEM_INITIAL_DELAY_RANDOM = 0.35f;
    // 判定"有来袭导弹"的距离
    public static final float SYSTEM_MISSILE_NEAR_DISTANCE = 1000f;
    // 干扰弹余量告急阈值
    public static final int SYSTEM_FLARE_AMMO_LOW = 3;
    // 干扰弹发射器: 目标半径外加量与有效距离带
    public static final float SYSTEM_FLARE_JAMMER_PAD = 75f;
    /**
     * inFlareJammerBand accepts distances strictly below the padded target radius plus this value,
     * so 175 + 400 gives 575.
     */
    public static final float SYSTEM_FLARE_JAMMER_BAND_OUT = 400f;
    /**
     * Subtracted from the padded radius to set the inner bound, so 175 - 50 gives 125. Because it
     * is smaller than the 75 pad, that bound stays positive for any non-negative collision radius.
     */
    public static final float SYSTEM_FLARE_JAMMER_BAND_IN = 50f;
    // 罐式高射炮
    public static final float SYSTEM_FLAK_KEY_RANGE_PAD_MULT = 0.75f;
    /**
     * Alert range is flak range times this, so a flak range of 615 scans out to 1537.5, and
     * fighters between the two rings weigh against those inside.
     */
    public static final float SYSTEM_FLAK_SCAN_MULT = 2.5f;
    /**
     * canisterFlakReady needs strictly more than this many fighters inside flak range, so at the
     * value 3 it takes four.
     */
    public static final int SYSTEM_FLAK_NEAR_COUNT = 3;

    // ===== 护盾 =====
    /** 护盾威胁扫描半径。 */
    public static final float SHIELD_THREAT_RADIUS = 700f;
    public static final float SHIELD_THREAT_FLUX_CAP = 0.85f;
    /** 两次护盾 toggle 之间的最小间隔(防抖动)。 */
    public static final float SHIELD_TOGGLE_INTERVAL = 0.5f;
    /** 护盾判定扫描节流间隔。 */
    public static final float SHIELD_SCAN_INTERVAL = 0.1f;
    public static final float SHIELD_SHOT_MISS_MARGIN = 40f;
    public static final float SHIELD_SHOT_MIN_BODY_RADIUS = 20f;
    public static final float SHIELD_BEAM_CLEAR_MARGIN = 30f;
    public static final float SHIELD_BEAM_MIN_BODY_RADIUS = 10f;
    /**
     * shieldCoversDanger counts an active shield as covering only while the flux level is below
     * this. It is a separate constant from SYSTEM_FLUX_CAP even though both are 0.9, so changing
     * one leaves the other alone.
     */
    public static final float SHIELD_SAFE_FLUX = 0.9f;

    // ===== 航线 =====
    // 远点假目标相对当前位置的距离
    public static final float ROUTE_AIM_POINT_DISTANCE = 300f;
    // 航线绕圈半径下限
    public static final float ROUTE_CIRCLE_MIN_RADIUS = 4f;
    public static final float ROUTE_SEPARATION_WEIGHT = 3f;

    // ===== 目标打分 =====
    public static final float SCORE_W_DIST_SELF = 1f;
    public static final float SCORE_W_DIST_MOTHER = 1.9f;
    /**
     * Type weights fall from fighters at 1.6, through missiles and bombers at 1.1 each, down to
     * capitals at 0.15.
     */
    public static final float SCORE_TYPE_MISSILE = 1.1f;
    public static final float SCORE_TYPE_FIGHTER = 1.6f;
    public static final float SCORE_TYPE_BOMBER = 1.1f;
    public static final float SCORE_TYPE_FRIGATE = 0.9f;
    public static final float SCORE_TYPE_DESTROYER = 0.7f;
    public static final float SCORE_TYPE_CRUISER = 0.35f;
    public static final float SCORE_TYPE_CAPITAL = 0.15f;
    public static final float SCORE_ISOLATION = 0.8f;
    public static final float SCORE_TYPE_DISTANCE_FLOOR = 0.4f;
    public static final float SCORE_TYPE_DISTANCE_SELF = 0.6f;
    // 导弹伤害 ÷ 该值 = 导弹的伤害权重
    public static final float MISSILE_SCORE_DAMAGE_SCALE = 500f;
    /**
     * By the division rule above, 75 damage gives 0.15 and 1000 damage gives 2, the values of MIN
     * and MAX.
     */
    public static final float MISSILE_SCORE_DAMAGE_MIN = 0.15f;
    public static final float MISSILE_SCORE_DAMAGE_MAX = 2f;
    public static final float ISOLATION_SCORE_RANGE = 2000f;


    // ===== 节奏 =====
    /** 常态规划节流间隔。 */
    public static final float TICK = 0.1f;
    /** 进入紧急态前须持续成立的秒数。 */
    public static final float ACTION_MODE_ENTER_SECONDS = 0.5f;
    /** 退出紧急态前须持续成立的秒数。 */
    public static final float ACTION_MODE_EXIT_SECONDS = 1.0f;

    // ===== 防空 =====
    public static final float AIR_DEFENSE_ANCHOR_RADIUS = 1500f;
    public static final float AIR_DEFENSE_INTERCEPT_RADIUS = 1400f;
    public static final float AIR_DEFENSE_TARGET_RADIUS = 1600f;
    public static final float AIR_DEFENSE_LEASH = 800f;
    public static final float AIR_DEFENSE_ENGAGE_RADIUS = 1600f;
    public static final float AIR_DEFENSE_SELF_RADIUS = 600f;


    public static final float FROST_SLASH_STOP_RANGE = 100f;

    // ===== 守点 =====
    public static final float GUARD_RADIUS = 1400f;
    public static final float GUARD_ENGAGE_RADIUS = 1400f;
    public static final float GUARD_STATION_BEHIND_MULT = 1.2f;

    // ===== 编队 =====
    public static final int WING_MAX_MEMBERS = 6;
    public static final float FORMATION_SPACING_MULT = 2f;
    public static final float FORMATION_MIN_SPACING = 20f;
    public static final float WING_AVOID_PUSH = 120f;
    public static final float FORMATION_ROW_SPACING_MULT = 1.5f;
    public static final float FORMATION_COHESION_MULT = 3f;
    public static final float FORMATION_REJOIN_MULT = 2.5f;
    public static final float FORMATION_ARRIVE_FRACTION = 0.35f;
    public static final float FORMATION_FALLBACK_ACCEL = 100f;
    public static final float FORMATION_FALLBACK_TURN_RATE = 180f;
    public static final float FORMATION_COHESION_GAIN = 0.5f;
    public static final float REJOIN_FACE_START_MULT = 2.5f;
    public static final float REJOIN_FACE_MIN_START = 150f;
    public static final float REJOIN_FACE_STOP_MULT = 1.2f;
    public static final float REJOIN_FACE_HOLD = 0.2f;
    public static final float REJOIN_FACE_OUT_OF_RANGE = 0.8f;
    public static final float WING_SEPARATION_PUSH = 20f;

    // ===== 危险滞后 / 冷却 =====
    public static final float DANGER_EXIT_COMMIT = 0.8f;
    public static final float DANGER_ENTER_2_HOLD = 0.2f;
    public static final float DANGER_CLEAR_1_HOLD = 0.2f;
    public static final float DANGER_ESCAPE_MAX = 3f;
    public static final float DANGER_ESCAPE_POINT_REFRESH = 1f;
    public static final float PLANNER_MEDIUM_REENTRY_COST = 1f;
    public static final float AIR_DEFENSE_FIGHTER_TRIGGER_MULT = 0.75f;

    // ===== 危险场规划 =====
    public static final float DANGER_CELL = 40f;
    public static final float DANGER_UPDATE_INTERVAL = 0.1f;
    public static final float DANGER_ARC_INTERVAL = 0.3f;
    public static final float DANGER_AIM_CONE_DEG = 20f;
    public static final int DANGER_LAYERS = 2;
    public static final int PLANNER_DIRECTIONS = 16;
    /**
     * Three ascending values. Final fixes only the array reference, so every reader shares these
     * elements and a write to one changes it for all.
     */
    public static final float[] PLANNER_LOOKAHEAD = {0.3f, 0.6f, 1f};
    public static final float PLANNER_DANGER_WEIGHT = 1f;
    public static final float PLANNER_LOW_DANGER_COST = 0.1f;
    public static final float PLANNER_MEDIUM_DANGER_COST = 0.35f;
    public static final float PLANNER_HIGH_DANGER_COST = 3f;
    /**
     * Eight ascending radii from 80 to 800, in a shared array like the one above.
     */
    public static final float[] PLANNER_ESCAPE_RADII = {80f, 160f, 240f, 320f, 400f, 520f, 650f, 800f};
    /**
     * Also eight entries, ascending from 0.25 to 1.2, the same count as PLANNER_ESCAPE_RADII.
     */
    public static final float[] ESCAPE_RADIUS_FRACTIONS = {0.25f, 0.4f, 0.55f, 0.7f, 0.85f, 1f, 1.1f, 1.2f};
    public static final float ESCAPE_RADIUS_MIN = 150f;
    public static final float ESCAPE_RADIUS_MAX = 1800f;
    public static final float ESCAPE_MIN_PROGRESS = 160f;
    public static final float ESCAPE_OUTWARD_BIAS = 0.8f;
    public static final float ESCAPE_BUDGET_FACTOR = 1.3f;
    public static final float ESCAPE_BUDGET_SLACK = 0.6f;
    public static final float ESCAPE_BUDGET_MAX = 10f;
    public static final int APPROACH_DIRECTIONS = 32;
    public static final float APPROACH_SAFE_EDGE_COST = 0f;
    public static final float APPROACH_SAFE_COST = 0.25f;
    public static final float APPROACH_LOW_COST = 0.5f;
    public static final float APPROACH_MEDIUM_COST = 0.9f;
    public static final float APPROACH_HIGH_COST = 3f;
    public static final float ORBIT_MIN_ANGLE = 20f;
    public static final float ORBIT_STEP_ANGLE = 25f;
    public static final float ORBIT_ENTER_RING_MULT = 1.4f;
    public static final float APPROACH_ARRIVE_FRACTION = 0.1f;

    public static final int DANGER_SCORE_NON_PD = 2;
    public static final int DANGER_SCORE_PD = 1;
    public static final float DANGER_HIGH_SHARE = 0.1f;
    public static final float DANGER_MEDIUM_SHARE = 0.25f;
    public static final int DANGER_HIGH_SCORE = 6;
    public static final int DANGER_MEDIUM_SCORE = 3;
    public static final float PLANNER_HIGH_MARGIN_COST = 0.8f;
    public static final float APPROACH_HIGH_MARGIN_COST = 0.2f;
    public static final float LOW_DANGER_LONG_COOLDOWN = 2f;
    public static final float LOW_DANGER_HOLD_REMAINING = 0.5f;
    public static final float WEAPON_READY_EPS = 0.15f;
    /**
     * Four ascending radii, 200 apart, in a shared array like those above.
     */
    public static final float[] LOW_DANGER_HOLD_RADII = {200f, 400f, 600f, 800f};
    public static final float PLANNER_GOAL_WEIGHT = 1f;
    public static final float PLANNER_TURN_WEIGHT = 0.3f;
    public static final float PLANNER_HYSTERESIS = 0.05f;
    public static final float PLANNER_STOP_SPEED = 0.15f;
}
