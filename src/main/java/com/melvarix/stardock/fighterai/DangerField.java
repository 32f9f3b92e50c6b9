/*
 * Builds a coarse grid over the combat map that rates, per cell, how exposed team 0 and team 1
 * each are to the weapon arcs of the other side's living cruisers and capitals, and answers point
 * queries against it. update throttles work and periodically calls refresh, which for each ship
 * reads a cached hull-local weapon layout, stamps full arcs plus current aim cones into the shared
 * tmp scratch grid, classifies those scores against that ship's own percentile thresholds, and
 * merges the result by max into the opposing team's layer. After all ships, the near-high masks
 * are rebuilt from the settled layers. Queries map world points to clamped cells. A test mode
 * skips ships, sums stamped scores across calls, classifies them with fixed thresholds and folds
 * them in lazily before each query.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.FluxTrackerAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.melvarix.stardock.support.HullmodLog;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

/**
 * 舰队敌火风险场，供虫群 AI 使用。双层（level0/level1）风险等级 0/1/2/3。
 *
 * <p>每船一次性缓存武器的 offset/facingRel/arc/range/pd；每 0.3s 全量重铺巡洋舰及以上舰船的武器弧，
 * 按每船自身铺分的分位（上位 10% / 35%）定高/中阈值。
 */
final class DangerField {

    // ---------------- Tuning ----------------
    private static final float CELL_SIZE = InterceptorAiTuning.DANGER_CELL;
    /**
     * Slack added to both the distance and angle tests in the stamp methods, so a cell counts when
     * its centre lies slightly outside a weapon's reach.
     */
    private static final float CELL_HALF_DIAGONAL = 28.284271f;
    /**
     * Levels are ordered integers, so merging by max and comparing with >= pick the worst
     * exposure.
     */
    static final int LEVEL_SAFE = 0;
    static final int LEVEL_LOW = 1;
    static final int LEVEL_MEDIUM = 2;
    static final int LEVEL_HIGH = 3;
    // 全量重算间隔（秒）。
    private static final float FULL_SCAN_INTERVAL = 0.29990003f;

    /**
     * Set once the grid arrays exist; stamps and queries treat everything as empty or safe until
     * then.
     */
    private boolean ready;
    /**
     * World coordinates of the lower-left corner of cell (0,0).
     */
    private float originX, originY;
    private int cols, rows;
    // 双层：levelN = team N 面临的风险等级 0/1/2/3。
    private byte[] level0, level1;
    // 原始等级层，由 levelForRaw 查询。
    private byte[] raw0, raw1;
    // nearHigh* = 该格八邻域内是否含同层高风险格。
    private byte[] nearHigh0, nearHigh1;

    // 船级静态数据：每门武器相对船体的偏移、朝向、弧、射程、是否 PD。
    private static final class ShipStatic {
        ShipAPI ship;
        int count;
        float[] offX = new float[0]; // 武器相对船中心的偏移（船体坐标）
        float[] offY = new float[0];
        float[] facingRel = new float[0];
        float[] arc = new float[0];
        float[] range = new float[0];
        boolean[] pd = new boolean[0];
        WeaponAPI[] weapons = new WeaponAPI[0];
        /**
         * Default to 1/1 until computeThresholds replaces them; ready records that it has done so.
         */
        int highT = 1, midT = 1;
        boolean ready;

        /**
         * Replaces the arrays without copying, which is only acceptable because it runs before a
         * fresh entry is filled.
         */
        void ensure(int n) {
            if (offX.length >= n) return;
            offX = new float[n]; offY = new float[n]; facingRel = new float[n];
            arc = new float[n]; range = new float[n]; pd = new boolean[n];
            weapons = new WeaponAPI[n];
        }
    }

    // extent：每层威胁的最大武器射程；tmp/touched：单船铺分的暂存与已触及格索引。
    private final float[] extent = new float[2];
    /**
     * Per-cell scratch scores shared by every stamp pass; nonzero only at the indices listed in
     * touched[0..touchedCount).
     */
    private int[] tmp;
    private int[] touched = new int[1024];
    private int touchedCount;
    /**
     * One entry per ship seen, matched by reference; the weapon layout is read only when the entry
     * is created.
     */
    private final ArrayList<ShipStatic> statics = new ArrayList<ShipStatic>();
    private float lastUpdate = InterceptorAiTuning.NEVER_TIME;
    private float lastFullScan = InterceptorAiTuning.NEVER_TIME;
    /**
     * Ensures the readout is written a single time per instance.
     */
    private boolean logged;
    private int lastArcWeapons, lastPdWeapons;

    private boolean testMode;
    // 测试用固定阈值，默认 6/3。
    private int testHigh = InterceptorAiTuning.DANGER_HIGH_SCORE, testMid = InterceptorAiTuning.DANGER_MEDIUM_SCORE;
    // 测试铺分目标层。
    private int testLayer;
    private int[] testScore0, testScore1; // 测试层累计得分

    /**
     * Swallows every Throwable, so a failure leaves the previous layers in place rather than
     * interrupting combat.
     */
    void update(CombatEngineAPI engine, float now) {
        if (engine == null) return;
        try {
            ensure(engine.getMapWidth(), engine.getMapHeight());
            // Passes are spaced about 0.1 s apart; since a full scan needs about 0.3 s to elapse,
            // most passes only advance lastUpdate.
            if (now - lastUpdate < 0.0999f) return;
            lastUpdate = now;
            if (now - lastFullScan >= FULL_SCAN_INTERVAL) {
                lastFullScan = now;
                refresh(engine);
            }
            // Runs after the first pass that clears the throttle, whether or not refresh ran on
            // it.
            if (!logged) { logged = true; logReadout(); }
        } catch (Throwable ignored) { } // risk signal failure must not break combat
    }

    /**
     * Counts only layer 0, the exposure of team 0, and reports the weapon totals from the latest
     * refresh.
     */
    private void logReadout() {
        try {
            int marked = 0, high = 0, mid = 0, low = 0;
            // level0 is null after clear, in which case all counts stay zero.
            if (level0 != null) {
                for (int i = 0; i < level0.length; i++) {
                    if (level0[i] > 0) marked++;
                    if (level0[i] == LEVEL_HIGH) high++;
                    else if (level0[i] == LEVEL_MEDIUM) mid++;
                    else if (level0[i] == LEVEL_LOW) low++;
                }
            }
            HullmodLog.of(DangerField.class).info("[star_dock_hullmods] 危险场更新"
                    + " cells=" + cols + "x" + rows
                    + " arcWeapons=" + lastArcWeapons + " pdWeapons=" + lastPdWeapons
                    + " arcCells=" + marked + " playerHigh=" + high + " playerMid=" + mid
                    + " playerLow=" + low
                    + " layers=2 tick=0.1");
        } catch (Throwable ignored) { }
    }

    // ---------------- 网格 ----------------
    private void ensure(float width, float height) {
        // The grid is sized once; later calls with other dimensions keep it until clear resets
        // ready.
        if (ready) return;
        float w = finitePositive(width) ? width : 20000f;
        float h = finitePositive(height) ? height : 20000f;
        // The +2 together with an origin one cell below -w/2 leaves a border cell on every side of
        // a map centred on the origin; with cell size c, a width of 10c gives 12 columns.
        cols = Math.max(4, (int) Math.ceil(w / CELL_SIZE) + 2);
        rows = Math.max(4, (int) Math.ceil(h / CELL_SIZE) + 2);
        originX = -w * 0.5f - CELL_SIZE;
        originY = -h * 0.5f - CELL_SIZE;
        level0 = new byte[cols * rows]; level1 = new byte[cols * rows];
        raw0 = new byte[cols * rows]; raw1 = new byte[cols * rows];
        nearHigh0 = new byte[cols * rows]; nearHigh1 = new byte[cols * rows];
        tmp = new int[cols * rows];
        // Starts at an eighth of the grid (minimum 1024) and doubles in touch when a stamp covers
        // more.
        touched = new int[Math.max(1024, cols * rows / 8)];
        ready = true;
    }

    private static boolean finitePositive(float v) {
        return !Float.isNaN(v) && !Float.isInfinite(v) && v > 0f;
    }

    // 全量重算：清层、逐船铺弧判等级，最后重建 nearHigh。
    private void refresh(CombatEngineAPI engine) {
        // A null ship list returns before clearing, so the previous layers stay readable.
        List<ShipAPI> ships = engine.getShips();
        if (ships == null) return;
        lastArcWeapons = 0; lastPdWeapons = 0;
        // Every layer is rebuilt from zero, so ships that moved, turned or died leave no stale
        // marks.
        java.util.Arrays.fill(level0, (byte) 0); java.util.Arrays.fill(level1, (byte) 0);
        java.util.Arrays.fill(raw0, (byte) 0); java.util.Arrays.fill(raw1, (byte) 0);
        java.util.Arrays.fill(nearHigh0, (byte) 0); java.util.Arrays.fill(nearHigh1, (byte) 0);
        extent[0] = 0f; extent[1] = 0f;
        for (ShipAPI ship : ships) {
            try {
                if (!dangerShip(ship)) continue;
                ShipStatic st = staticFor(ship);
                if (st == null || st.count == 0) continue;
                // Must run before the stamps below because it clears and reuses tmp; if it touched
                // no cell, ready stays false and it is retried on a later refresh.
                if (!st.ready) computeThresholds(st, ship);
                // The full-arc pass and the aim-cone pass add into the same tmp, so cells inside a
                // weapon's current cone carry its points twice.
                stampShip(st, ship, false, true);
                stampShip(st, ship, true, false);
                noteExtent(st, ship);
                // Drains tmp and resets touchedCount, which the next ship's stamps rely on
                // starting from zero.
                mergeShipLevels(st, ship);
            } catch (Throwable ignored) { }
        }
        // Runs after the loop so entries for ships that died or fell out of dangerShip are
        // dropped.
        pruneStatics(); // remove dead entries
        rebuildNearHigh(); // rebuild near-high for every team from settled levels
    }

    // 仅存活、非战机/无人机、巡洋舰及以上、属于 0/1 方的舰船计入。
    private static boolean dangerShip(ShipAPI ship) {
        // Hulks, fighters, drones, ships below cruiser size and owners other than 0 and 1 never
        // count.
        if (ship == null || !ship.isAlive() || ship.isHulk() || ship.isFighter() || ship.isDrone()) return false;
        return countsForDanger(ship.getHullSize())
                && (ship.getOwner() == 0 || ship.getOwner() == 1);
    }

    // 取/建船级静态缓存；只收录射程、弧与 DPS 均为正的武器。
    private ShipStatic staticFor(ShipAPI ship) {
        // Linear scan by reference; an existing entry is returned with its layout unchanged.
        for (int i = 0; i < statics.size(); i++) {
            ShipStatic st = statics.get(i);
            if (st.ship == ship) return st;
        }
        ShipStatic st = new ShipStatic(); st.ship = ship;
        List<WeaponAPI> weapons = ship.getAllWeapons();
        if (weapons != null) {
            st.ensure(weapons.size());
            Vector2f loc = ship.getLocation();
            float sf = ship.getFacing();
            for (int i = 0; i < weapons.size(); i++) {
                WeaponAPI w = weapons.get(i);
                if (!arcWeapon(w)) continue;
                float range = w.getRange();
                float arc = w.getArc();
                // Weapons with no range, no arc or no positive damage figure are left out of the
                // layout entirely.
                if (range <= 0f || arc <= 0f || dpsOf(w) <= 0f) continue;
                Vector2f wloc = w.getLocation();
                // A missing weapon or ship location puts the mount at the ship centre.
                float dx = wloc != null && loc != null ? wloc.x - loc.x : 0f;
                float dy = wloc != null && loc != null ? wloc.y - loc.y : 0f;
                // 世界偏移按船首逆旋，存为船体局部偏移。
                st.offX[st.count] = rotateX(dx, dy, -sf);
                st.offY[st.count] = rotateY(dx, dy, -sf);
                st.facingRel[st.count] = w.getArcFacing();
                st.arc[st.count] = arc;
                st.range[st.count] = range;
                st.pd[st.count] = isPdWeapon(w);
                st.weapons[st.count] = w;
                st.count++;
            }
        }
        statics.add(st);
        return st;
    }

    // 记录该船所威胁层的最大武器射程。
    private void noteExtent(ShipStatic st, ShipAPI ship) {
        // A team 0 ship threatens layer 1 and a team 1 ship layer 0; each layer keeps the longest
        // range among its threatening ships since the last reset in refresh.
        int layer = ship.getOwner() == 0 ? 1 : 0;
        float reach = 0f;
        for (int i = 0; i < st.count; i++) if (st.range[i] > reach) reach = st.range[i];
        if (reach > extent[layer]) extent[layer] = reach;
    }

    // 以该船单独铺分的约第 90 / 65 百分位作为高/中阈值。
    private void computeThresholds(ShipStatic st, ShipAPI ship) {
        // Stamps full arcs alone; with n = 20 touched cells the sorted indices are 17 and 12, so
        // highT is the 18th-lowest score and midT the 13th-lowest.
        clearTmp();
        stampShip(st, ship, false, false);
        // Also reached when the ship is overloaded or venting at first sight, because stampShip
        // then skips every weapon.
        if (touchedCount == 0) { clearTmp(); st.ready = false; return; }
        int n = touchedCount;
        int[] scores = new int[n];
        for (int i = 0; i < n; i++) scores[i] = tmp[touched[i]];
        java.util.Arrays.sort(scores);
        // If every full-arc cell scores 2, both thresholds start at 2, highT is raised to 3,
        // full-arc cells become medium, and cells also inside an aim cone (score 4) become high.
        int hi = Math.max(0, Math.min(n - 1, (int) Math.floor(n * 0.8999999985098839)));
        int mid = Math.max(0, Math.min(n - 1, (int) Math.floor(n * 0.6499999985098839)));
        int highT = scores[hi];
        int midT = scores[mid];
        if (midT < 1) midT = 1; // handle positive floor
        if (highT <= midT) highT = midT + 1; // handle collapsed
        st.highT = highT; st.midT = midT; st.ready = true;
        clearTmp();
        try {
            String hull = "?";
            if (ship.getHullSpec() != null) hull = ship.getHullSpec().getHullId();
            HullmodLog.of(DangerField.class).info("[star_dock_hullmods] 危险比例"
                    + " ship=" + hull + " cells=" + n
                    + " highT=" + highT + " midT=" + midT + " (半分; 0.1 / 0.25)");
        } catch (Throwable ignored) { }
    }

    // 把一船各武器的弧铺入 tmp。aimPass=false 铺全弧（count 时统计武器数）；
    // aimPass=true 铺当前瞄准方向 ±10° 与全弧的交集。
    private void stampShip(ShipStatic st, ShipAPI ship, boolean aimPass, boolean count) {
        // The threshold pass calls this with count=false, so the logged weapon totals come only
        // from the full-arc pass in refresh.
        Vector2f loc = ship.getLocation();
        if (loc == null) return;
        float sf = ship.getFacing();
        // While the ship is overloaded or venting none of its weapons are stamped in this pass.
        boolean shipOffline = shipWeaponsOffline(ship);
        for (int i = 0; i < st.count; i++) {
            WeaponAPI w = st.weapons[i];
            if (w == null || !countsAsThreat(w.isDisabled(), shipOffline)) continue;
            // The hull-local offset is rotated by the current facing, so cached mounts follow the
            // ship as it turns.
            float wx = loc.x + rotateX(st.offX[i], st.offY[i], sf);
            float wy = loc.y + rotateY(st.offX[i], st.offY[i], sf);
            int points = st.pd[i] ? InterceptorAiTuning.DANGER_SCORE_PD : InterceptorAiTuning.DANGER_SCORE_NON_PD; // PD 武器计 1 点，其余 2 点
            // The aim cone is centred on the weapon's current angle and then clipped to the
            // mount's full arc.
            if (aimPass) {
                stampArcClamped(wx, wy, w.getCurrAngle(), InterceptorAiTuning.DANGER_AIM_CONE_DEG, st.range[i], points,
                        arcWorldFacing(sf, st.facingRel[i]), st.arc[i]);
            } else {
                stampArcInternal(wx, wy, arcWorldFacing(sf, st.facingRel[i]), st.arc[i], st.range[i], points);
                if (count) { if (st.pd[i]) lastPdWeapons++; else lastArcWeapons++; }
            }
        }
    }

    // 把 tmp 中该船分数按阈值定级，取最大值并入被威胁层。
    private void mergeShipLevels(ShipStatic st, ShipAPI ship) {
        // Same cross-team mapping as noteExtent: a ship's scores land on its opponents' layer.
        byte[] levels = ship.getOwner() == 0 ? level1 : level0;
        byte[] raws = ship.getOwner() == 0 ? raw1 : raw0;
        for (int i = 0; i < touchedCount; i++) {
            int idx = touched[i];
            int rawScore = tmp[idx];
            // Zeroing as it reads leaves tmp clean; taking the max means overlapping ships never
            // raise a cell above the worst single-ship level.
            tmp[idx] = 0;
            if (rawScore <= 0) continue;
            int level = classify(rawScore, st.highT, st.midT);
            if (level > raws[idx]) raws[idx] = (byte) level;
            if (level > levels[idx]) levels[idx] = (byte) level;
        }
        touchedCount = 0;
    }

    /**
     * With highT 6 and midT 3, a score of 7 gives high, 3 gives medium and 2 gives low; callers
     * skip scores of 0 or less, so safe is never produced here.
     */
    private static int classify(int score, int highT, int midT) {
        if (score >= highT) return LEVEL_HIGH;
        if (score >= midT) return LEVEL_MEDIUM;
        return LEVEL_LOW;
    }

    /**
     * Resets only the touched cells, so the cost follows the stamped area rather than the whole
     * grid.
     */
    private void clearTmp() {
        for (int i = 0; i < touchedCount; i++) tmp[touched[i]] = 0;
        touchedCount = 0;
    }

    // 删除不再计入危险场的舰船缓存。
    private void pruneStatics() {
        for (int i = statics.size() - 1; i >= 0; i--) {
            ShipAPI ship = statics.get(i).ship;
            if (ship == null || !dangerShip(ship)) statics.remove(i);
        }
    }

    // 绕原点逆时针旋转 deg 度。
    private static float rotateX(float x, float y, float deg) {
        // Standard 2D rotation; for example (1, 0) rotated by 90 gives about (0, 1), and a zero
        // angle returns the input untouched.
        if (deg == 0f) return x;
        double r = Math.toRadians(deg);
        return (float) (x * Math.cos(r) - y * Math.sin(r));
    }
    private static float rotateY(float x, float y, float deg) {
        if (deg == 0f) return y;
        double r = Math.toRadians(deg);
        return (float) (x * Math.sin(r) + y * Math.cos(r));
    }

    // 两层各自标记高风险格的八邻域。
    private void rebuildNearHigh() {
        markNearHigh(0);
        markNearHigh(1);
    }

    /**
     * Marks the eight neighbours of each high cell, clipped at the grid edge; a high cell is
     * marked itself only when one of its neighbours is also high.
     */
    private void markNearHigh(int layer) {
        byte[] mask = layer == 0 ? nearHigh0 : nearHigh1;
        byte[] levels = layer == 0 ? level0 : level1;
        if (mask == null || levels == null) return;
        java.util.Arrays.fill(mask, (byte) 0);
        for (int rr = 0; rr < rows; rr++) for (int cc = 0; cc < cols; cc++) {
            if (levels[rr * cols + cc] >= LEVEL_HIGH) {
                for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) {
                    if (dx == 0 && dy == 0) continue;
                    int x = cc + dx, y = rr + dy;
                    if (x >= 0 && x < cols && y >= 0 && y < rows) mask[y * cols + x] = 1;
                }
            }
        }
    }

    // ---------------- 判定与几何 ----------------
    // 舰槽角 + 船首 = 战场绝对朝向。
    static float arcWorldFacing(float shipFacing, float slotAngle) {
        // The sum is wrapped by FighterMotion.normalizeAngle so it compares consistently with
        // atan2 bearings.
        return FighterMotion.normalizeAngle(shipFacing + slotAngle);
    }

    // 仅巡洋舰与主力舰计入。
    static boolean countsForDanger(ShipAPI.HullSize size) {
        return size == ShipAPI.HullSize.CAPITAL_SHIP || size == ShipAPI.HullSize.CRUISER;
    }

    // 武器被禁用或舰船武器离线时不构成威胁。
    static boolean countsAsThreat(boolean weaponDisabled, boolean shipOffline) {
        return !weaponDisabled && !shipOffline;
    }

    // 舰船过载或排散时视为武器离线。
    private static boolean shipWeaponsOffline(ShipAPI ship) {
        try {
            FluxTrackerAPI flux = ship.getFluxTracker();
            // Any exception while reading flux is treated as weapons online.
            return flux != null && flux.isOverloadedOrVenting();
        } catch (Throwable ignored) {
            return false;
        }
    }

    // 排除装饰、系统、机库、模块与导弹武器。
    private static boolean arcWeapon(WeaponAPI weapon) {
        // Besides these types, staticFor also drops weapons with non-positive range, arc or
        // damage.
        if (weapon == null || weapon.isDecorative()) return false;
        WeaponAPI.WeaponType type = weapon.getType();
        return type != WeaponAPI.WeaponType.SYSTEM && type != WeaponAPI.WeaponType.LAUNCH_BAY
                && type != WeaponAPI.WeaponType.STATION_MODULE && type != WeaponAPI.WeaponType.DECORATIVE
                && type != WeaponAPI.WeaponType.MISSILE;
    }

    private static boolean isPdWeapon(WeaponAPI weapon) {
        return weapon != null && (weapon.hasAIHint(WeaponAPI.AIHints.PD)
                || weapon.hasAIHint(WeaponAPI.AIHints.PD_ONLY)
                || weapon.hasAIHint(WeaponAPI.AIHints.PD_ALSO));
    }

    /**
     * Uses derived DPS when available and otherwise falls back to per-shot damage; the caller only
     * checks that the result is positive.
     */
    private static float dpsOf(WeaponAPI weapon) {
        try {
            WeaponAPI.DerivedWeaponStatsAPI stats = weapon.getDerivedStats();
            if (stats != null) return stats.getDps();
        } catch (Throwable ignored) { }
        try {
            return weapon.getDamage() == null ? 0f : weapon.getDamage().getDamage();
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    // 把扇形弧铺入 tmp：距离与角度各按半个格对角线放宽，单格分数上限 100000。
    private void stampArcInternal(float sx, float sy, float facing, float arc, float range, int points) {
        // Does nothing before the grid exists, so stray stamps cannot index null arrays.
        if (!ready || arc <= 0f || range <= 0f || points <= 0) return;
        float half = arc * 0.5f;
        // The square bounding box is clamped by col/row, so parts beyond the map collapse onto the
        // border cells, which still face the distance test.
        int c0 = col(sx - range), c1 = col(sx + range);
        int r0 = row(sy - range), r1 = row(sy + range);
        for (int rr = r0; rr <= r1; rr++)
            for (int cc = c0; cc <= c1; cc++) {
                float cx = cellCenterX(cc);
                float cy = cellCenterY(rr);
                float dx = cx - sx, dy = cy - sy;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                // Measured to the cell centre with half-diagonal slack, so cells the range circle
                // only partly covers are still included.
                if (d > range + CELL_HALF_DIAGONAL) continue;
                float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
                // The angular slack shrinks with distance: at d = 200 it is about 8.05 degrees, so
                // a 90-degree arc accepts cells up to about 53 degrees off its facing; a cell at
                // the source passes in any direction.
                float margin = d <= 1f ? 180f
                        : (float) Math.toDegrees(Math.atan2(CELL_HALF_DIAGONAL, d));
                // Written as a negated <= so that a NaN difference also skips the cell.
                if (!(Math.abs(FighterMotion.signedAngleDiff(facing, angle)) <= half + margin)) continue;
                int idx = rr * cols + cc;
                // A zero score marks the first hit since the last drain, so each cell is listed in
                // touched once.
                if (tmp[idx] == 0) touch(idx);
                // Scores stop growing near 100000 (at most 100000 plus points minus one), keeping
                // sums well inside int range.
                if (tmp[idx] < 100000) tmp[idx] += points;
            }
    }

    // 瞄准锥：当前朝向 ±arc/2 的扇形与武器全弧（clampCenter/clampArc）的交集。
    private void stampArcClamped(float sx, float sy, float facing, float arc, float range, int points,
                                 float clampCenter, float clampArc) {
        if (!ready || arc <= 0f || range <= 0f || points <= 0) return;
        float half = arc * 0.5f;
        float clampHalf = clampArc * 0.5f;
        int c0 = col(sx - range), c1 = col(sx + range);
        int r0 = row(sy - range), r1 = row(sy + range);
        for (int rr = r0; rr <= r1; rr++)
            for (int cc = c0; cc <= c1; cc++) {
                float cx = cellCenterX(cc);
                float cy = cellCenterY(rr);
                float dx = cx - sx, dy = cy - sy;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                if (d > range + CELL_HALF_DIAGONAL) continue;
                float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
                float margin = d <= 1f ? 180f : (float) Math.toDegrees(Math.atan2(CELL_HALF_DIAGONAL, d));
                if (Math.abs(FighterMotion.signedAngleDiff(facing, angle)) > half + margin) continue;
                // The second test clips the aim cone to the mount's full arc, using the same
                // distance-based slack.
                if (Math.abs(FighterMotion.signedAngleDiff(clampCenter, angle)) > clampHalf + margin) continue;
                int idx = rr * cols + cc;
                if (tmp[idx] == 0) touch(idx);
                if (tmp[idx] < 100000) tmp[idx] += points;
            }
    }

    private void touch(int idx) {
        // Doubling when full keeps room for every newly touched cell.
        if (touchedCount >= touched.length) {
            int[] bigger = new int[touched.length * 2];
            System.arraycopy(touched, 0, bigger, 0, touched.length);
            touched = bigger;
        }
        touched[touchedCount++] = idx;
    }

    // ---------------- 查询 ----------------
    // 指定层在该点的风险等级 0/1/2/3；其他 owner 取两层最大值；未 ready 返回 0。
    int levelFor(int owner, float x, float y) {
        // Before the grid exists every point reads as safe.
        if (!ready) return 0;
        if (testMode) flushTest();
        if (owner == 0) return levelAt(level0, x, y);
        if (owner == 1) return levelAt(level1, x, y);
        // Owners other than 0 and 1 get the worse of the two layers.
        return Math.max(levelAt(level0, x, y), levelAt(level1, x, y));
    }

    // 指定层的最大威胁射程；其他 owner 取两层最大值。
    float threatExtent(int owner) {
        // extent[0] holds the longest range among team 1 ships, the ones that threaten team 0.
        if (owner == 0) return extent[0];
        if (owner == 1) return extent[1];
        return Math.max(extent[0], extent[1]);
    }

    // 同 levelFor，读取原始等级层。
    int levelForRaw(int owner, float x, float y) {
        if (!ready) return 0;
        if (testMode) flushTest();
        if (owner == 0) return levelAt(raw0, x, y);
        if (owner == 1) return levelAt(raw1, x, y);
        return Math.max(levelAt(raw0, x, y), levelAt(raw1, x, y));
    }

    // 读该点所在格的等级（坐标夹到网格内）。
    private int levelAt(byte[] levels, float x, float y) {
        // col/row clamp, so points off the map read the nearest border cell.
        int cc = col(x), rr = row(y);
        return levels[rr * cols + cc];
    }

    // 该点是否与指定层的高风险格相邻；未 ready 返回 false。
    boolean nearHigh(int owner, float x, float y) {
        // Owners other than 0 and 1 match if either layer marks the cell.
        if (!ready) return false;
        if (testMode) flushTest();
        if (owner == 0) return maskAt(nearHigh0, x, y);
        if (owner == 1) return maskAt(nearHigh1, x, y);
        return maskAt(nearHigh0, x, y) || maskAt(nearHigh1, x, y);
    }

    private boolean maskAt(byte[] mask, float x, float y) {
        return mask[row(y) * cols + col(x)] != 0;
    }

    int col(float x) {
        if (!ready) return 0;
        // floor rather than a cast, so points just left of the origin give -1 and clamp to 0; x =
        // originX + 2.5 cells gives column 2.
        int cc = (int) Math.floor((x - originX) / CELL_SIZE);
        if (cc < 0) return 0;
        if (cc >= cols) return cols - 1;
        return cc;
    }

    int row(float y) {
        if (!ready) return 0;
        int rr = (int) Math.floor((y - originY) / CELL_SIZE);
        if (rr < 0) return 0;
        if (rr >= rows) return rows - 1;
        return rr;
    }

    /**
     * Centres are the points the stamp methods test for distance and bearing.
     */
    float cellCenterX(int cc) { return originX + (cc + 0.5f) * CELL_SIZE; }

    float cellCenterY(int rr) { return originY + (rr + 0.5f) * CELL_SIZE; }

    boolean isReady() { return ready; }

    int cols() { return cols; }

    int rows() { return rows; }

    /**
     * With ready false, the next update or initForTest rebuilds the grid; until then queries
     * return 0 or false.
     */
    void clear() {
        ready = false;
        level0 = null; level1 = null;
        nearHigh0 = null; nearHigh1 = null;
        tmp = null;
        touched = new int[0]; touchedCount = 0;
        statics.clear();
        cols = 0; rows = 0; lastUpdate = InterceptorAiTuning.NEVER_TIME; lastFullScan = InterceptorAiTuning.NEVER_TIME; testMode = false;
    }

    // ---------------- 测试支持 ----------------
    // 测试模式：用固定阈值定级，暂存分数在查询前由 flushTest 折算。
    void initForTest(float width, float height) {
        // If a grid already exists, ensure keeps its dimensions and the test arrays match them.
        ensure(width, height);
        testScore0 = new int[cols * rows];
        testScore1 = new int[cols * rows];
        testMode = true;
    }

    void setLevelThresholdsForTest(int high, int mid) {
        testHigh = high; testMid = mid;
    }

    // 向测试层铺一段非 PD 弧（2 点）。
    void stampArcForTest(int layer, float sx, float sy, float facing, float arc, float range) {
        stampTestArc(layer, sx, sy, facing, arc, range, InterceptorAiTuning.DANGER_SCORE_NON_PD);
    }

    void stampPdArcForTest(int layer, float sx, float sy, float facing, float arc, float range) {
        stampTestArc(layer, sx, sy, facing, arc, range, InterceptorAiTuning.DANGER_SCORE_PD);
    }

    private void stampTestArc(int layer, float sx, float sy, float facing, float arc, float range, int points) {
        if (!testMode) return;
        // Any layer other than 0 is treated as 1; the stamped scores stay pending in tmp until a
        // query flushes them.
        testLayer = layer == 0 ? 0 : 1;
        stampArcInternal(sx, sy, facing, arc, range, points);
    }

    // 测试：把暂存分数累加到测试层并定级，随后重建 nearHigh。
    private void flushTest() {
        // Every pending cell is credited to the layer of the most recent stamp.
        if (!testMode || touchedCount == 0) return;
        byte[] levels = testLayer == 0 ? level0 : level1;
        byte[] raws = testLayer == 0 ? raw0 : raw1;
        int[] acc = testLayer == 0 ? testScore0 : testScore1;
        for (int i = 0; i < touchedCount; i++) {
            int idx = touched[i];
            // Unlike refresh, test scores sum across stamps: with thresholds 6/3, two overlapping
            // arcs of 2 points each give 4 (medium) and a third gives 6 (high).
            acc[idx] += tmp[idx];
            tmp[idx] = 0;
            int rawScore = acc[idx];
            if (rawScore <= 0) continue;
            int level = classify(rawScore, testHigh, testMid);
            if (level > raws[idx]) raws[idx] = (byte) level;
            if (level > levels[idx]) levels[idx] = (byte) level;
        }
        touchedCount = 0;
        rebuildNearHigh();
    }

    /**
     * levelFor flushes again, but nothing is pending by then.
     */
    int levelForTest(int owner, float x, float y) {
        flushTest();
        return levelFor(owner, x, y);
    }

    boolean nearHighForTest(int owner, float x, float y) {
        flushTest();
        return nearHigh(owner, x, y);
    }

    /**
     * Counts cells rated above safe in the chosen layer, after pending test scores are applied.
     */
    int coveredCellsForTest(int layer) {
        flushTest();
        byte[] levels = layer == 0 ? level0 : level1;
        if (levels == null) return 0;
        int n = 0;
        for (int i = 0; i < levels.length; i++) if (levels[i] > LEVEL_SAFE) n++;
        return n;
    }

    // 升序分数 + 尾部份额 → 阈值；空数组返回 0。
    static int quantileThreshold(int[] sortedAscending, float share) {
        if (sortedAscending == null || sortedAscending.length == 0) return 0;
        int n = sortedAscending.length;
        // For n = 20 and share 0.1f, 1.0 - 0.1f is about 0.8999999985, giving index 17, the same
        // index computeThresholds uses for highT.
        int idx = (int) Math.floor(n * (1.0 - share));
        idx = Math.max(0, Math.min(n - 1, idx));
        return sortedAscending[idx];
    }
}
