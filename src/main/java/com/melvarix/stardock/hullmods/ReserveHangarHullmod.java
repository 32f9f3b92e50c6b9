/*
 * Gives ships that already have fighter bays a per-battle reserve of replacement fighters, and
 * decides whether the mod may be installed. When the ship is created, one per-frame listener is
 * attached to it. On the first combat frame where bays with wings can be read, the listener builds
 * one pool per wing type, sized from the bay count and refit time. On each later frame it compares
 * every bay's wing member count with the previous frame and charges growth against the pool once
 * that bay has been full. For the player's ship it also shortens the replacement interval of
 * understrength bays and zeroes the replacement-rate decrease while any bay is being compressed.
 */
package com.melvarix.stardock.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.FighterLaunchBayAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.melvarix.stardock.support.HullmodLog;
import com.melvarix.stardock.support.ReserveHangarRules;
import com.melvarix.stardock.support.ShipReaders;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 后备机库（star_dock_reserve_hangar）：只对已有机库（含船体内置机库）的舰船生效。
 *
 * 战斗开始后按型号为每个机库建一个有限的补充池；玩家座舰的机库见过满员后又缺员、
 * 且该型号池有余时，压缩当前补充计时并停压复原率下降，补充起飞的架数从池中扣除。
 * 每个外部调用自带兜底，逐帧回调顶层 catch(Throwable)，出错只丢本帧。
 */
public class ReserveHangarHullmod extends BaseHullMod {

    /** hullmod id。 */
    public static final String HULLMOD_ID = "star_dock_reserve_hangar";

    private static final Logger LOG = HullmodLog.of(ReserveHangarHullmod.class);

    /** replacement_rate_decrease_mult 上本类使用的修改 key。 */
    private static final String RATE_MULT_KEY = "star_dock_reserve_hangar_rate";

    private static final String STATUS_TITLE = "后备机库";
    /**
     * Sprite id looked up under the "ui" category once; the path below is used when that lookup
     * yields null or an empty string.
     */
    private static final String STATUS_ICON_UI_ID = "icon_tactical_cr_neutral";
    private static final String STATUS_ICON_FALLBACK = "graphics/icons/tactical/cr_tactical.png";

    // ---- 编排入口：船创建后挂逐帧监听器（幂等）---------------------------------

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // A null ship has nothing to attach to.
        if (ship == null) return;
        try {
            // 幂等：已挂过监听器则不重复挂
            if (ship.hasListenerOfClass(ReserveHangarListener.class)) return;
            // The class check above keeps repeated calls for the same ship from adding a second
            // listener, which would charge pools twice per frame.
            ReserveHangarListener l = new ReserveHangarListener(ship);
            ship.addListener(l);
            // Checks for this exact instance; if it is absent, the failure is only logged and not
            // retried, so the ship runs without reserve logic.
            if (!ship.hasListener(l)) {
                LOG.warn("[star_dock_hullmods] 后备机库：逐帧监听器注册未生效，本舰的后备补充不会工作");
            }
        } catch (Throwable t) {
            // 兜底：监听器挂不上只丢本舰的后备补充，不连累船体创建
            LOG.warn("[star_dock_hullmods] 后备机库：逐帧监听器挂载失败，本舰的后备补充不会工作", t);
        }
    }

    // ---- 适用性 -----------------------------------------------------------

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        // Applicability is defined purely as getUnapplicableReason finding no reason.
        return getUnapplicableReason(ship) == null;
    }

    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        // null = 可装；检查出错按不可装处理
        try {
            if (ship == null) return null;
            ShipVariantAPI v = ship.getVariant();
            // 已装本船插的舰船始终视为可装，以免被锁死卸不下
            if (ShipReaders.hasHullModAnywhere(ship, v, HULLMOD_ID)) return null;
            // Which frigate/bay combinations pass is decided by ReserveHangarRules.supportedShip;
            // only the two refusal texts below are chosen here.
            boolean frigate = ship.isFrigate();
            if (ReserveHangarRules.supportedShip(frigate, hasDecks(ship))) return null;
            // A refused ship that is not a frigate is taken to lack bays; every refused frigate
            // gets the frigate text.
            if (!frigate) {
                return "本舰没有机库；本船插不新增机库，只对已有机库（含船体内置机库）的舰船生效。";
            }
            // 护卫舰
            return "护卫舰没有足够的空间容纳这个后备机库；“机库改装”也不能装在护卫舰上。";
        } catch (Throwable t) {
            // Any exception yields a reason string, so a failed check blocks installation rather
            // than allowing it.
            LOG.warn("[star_dock_hullmods] 后备机库：适用性检查失败，按不可装处理", t);
            return "暂时无法确认本舰是否适用该船插。";
        }
    }

    /** 本舰是否有机库：先读舰体内置机库数，再读当前有效机库数。 */
    private static boolean hasDecks(ShipAPI ship) {
        try {
            // The hull's built-in bay count is checked first, so hull bays count even when the
            // current effective count reads zero; either source being positive is enough.
            if (ship.getHullSpec() != null && ship.getHullSpec().getFighterBays() > 0) return true;
            return ship.getNumFighterBays() > 0;
        } catch (Throwable t) {
            // A read failure counts as having no bays.
            return false;
        }
    }

    // ---- 逐帧监听器：建池 + 机库核对 + 计时压缩 + 复原率停压 + 顶部显示 -----

    /**
     * 每艘装本船插的舰船一个监听器实例，绑定注册它的那艘船。
     *
     * 本场补充量状态（不存档）= {@link #remaining}（型号键 -> 剩余可补架数），首次能读到
     * 机库时建表；之后每帧对已见过满员的机库核对 wing 成员数，增量记为补充并扣池。
     */
    private static final class ReserveHangarListener implements AdvanceableListener {

        private final ShipAPI ship;

        /** 型号键 -> 剩余可补架数。 */
        private final Map<String, Integer> remaining = new LinkedHashMap<String, Integer>();
        /** 型号键 -> 显示名（建池时记下）。 */
        private final Map<String, String> displayNames = new LinkedHashMap<String, String>();
        /** 每个机库的成员追踪状态。 */
        private final Map<FighterLaunchBayAPI, BayState> bays = new IdentityHashMap<FighterLaunchBayAPI, BayState>();

        /** 型号键 -> 状态栏显示用的唯一 key 对象。 */
        private final Map<String, Object> statusKeys = new LinkedHashMap<String, Object>();

        /** 补充池是否已建。 */
        private boolean poolsBuilt = false;
        /** 当前是否停压复原率下降。 */
        private boolean rateSuppressed = false;
        /** 状态图标（首用时读取并缓存）。 */
        private String statusIcon = null;

        ReserveHangarListener(ShipAPI ship) {
            this.ship = ship;
        }

        @Override
        public void advance(float amount) {
            // 逐帧回调：异常只丢本帧，不逐帧抛出
            try {
                // A null engine means the ship is not in combat, so any active suppression is
                // lifted.
                CombatEngineAPI engine = Global.getCombatEngine();
                if (engine == null) {
                    setRateSuppressed(false); // 战外：不停压
                    return;
                }
                // buildPools is retried every frame until it succeeds; after that poolsBuilt stays
                // true, so pools are sized only once per listener.
                if (!poolsBuilt && !buildPools()) {
                    setRateSuppressed(false); // 还建不了池：不停压，下帧重试
                    return;
                }
                // Reference comparison: only the piloted ship spends pools, compresses timers and
                // shows status, while other ships only track member counts.
                boolean isPlayerShip = engine.getPlayerShip() == ship;
                int compressed = updateBays(isPlayerShip);
                // 仅玩家座舰在本帧有压缩计时时停压复原率
                setRateSuppressed(isPlayerShip && compressed > 0);
                if (isPlayerShip) {
                    updateStatus(engine);
                }
            } catch (Throwable t) {
                try {
                    // Nested try, so a failure while lifting the suppression cannot escape the
                    // frame callback.
                    setRateSuppressed(false); // 出错时撤掉停压，不让复原率锁死
                } catch (Throwable ignored) { }
                LOG.warn("[star_dock_hullmods] 后备机库：逐帧推进失败（本帧按未生效处理）", t);
            }
        }

        // ---- 建池 --------------------------------------------------------

        /**
         * 建补充池：按型号键统计有 wing 的机库数，每个型号取首见的整备时间，
         * 由机库数与整备时间算出池大小。没有可用机库时返回 false。
         */
        private boolean buildPools() {
            List<FighterLaunchBayAPI> list;
            try {
                // A read error or an empty list means bays are not ready yet, and false makes the
                // next frame retry.
                list = ship.getLaunchBaysCopy();
            } catch (Throwable t) {
                list = null;
            }
            if (list == null || list.isEmpty()) return false;
            Map<String, Integer> wingCounts = new LinkedHashMap<String, Integer>(); // 型号键 -> 机库数
            Map<String, Float> refitTimes = new LinkedHashMap<String, Float>();     // 型号键 -> 整备时间
            for (FighterLaunchBayAPI bay : list) {
                if (bay == null) continue;
                FighterWingAPI wing;
                try {
                    wing = bay.getWing();
                } catch (Throwable t) {
                    continue;
                }
                if (wing == null) continue;
                FighterWingSpecAPI spec;
                try {
                    spec = wing.getSpec();
                } catch (Throwable t) {
                    continue;
                }
                // Bays whose wing has no spec or zero fighters get neither a pool entry nor
                // tracking.
                if (spec == null || spec.getNumFighters() <= 0) continue;
                // Bays sharing a key share one pool, and a null key drops the bay.
                String key = ReserveHangarRules.poolKey(spec.getVariantId(), spec.getId());
                if (key == null) continue;
                Integer count = wingCounts.get(key);
                // For example, two bays with the same wing type give that key a count of 2, and
                // the refit time kept is the one from the first bay seen.
                wingCounts.put(key, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
                if (!refitTimes.containsKey(key)) {
                    refitTimes.put(key, spec.getRefitTime());
                }
                if (!displayNames.containsKey(key)) {
                    displayNames.put(key, displayNameOf(spec, key));
                }
                // A bay is tracked only after its key is counted, so every tracked bay has an
                // entry in remaining.
                bays.put(bay, new BayState(key, spec, wing));
            }
            if (wingCounts.isEmpty()) return false;
            for (Map.Entry<String, Integer> e : wingCounts.entrySet()) {
                // Pool size comes from ReserveHangarRules.poolSize using this type's bay count and
                // its first-seen refit time.
                int amount = ReserveHangarRules.poolSize(
                        e.getValue().intValue(), refitTimes.get(e.getKey()).floatValue());
                remaining.put(e.getKey(), Integer.valueOf(amount));
            }
            poolsBuilt = true;
            LOG.info(tagOf(ship) + " 本场补充池已建：" + describePools());
            return true;
        }

        // ---- 机库核对（记账 + 计时压缩 → 返回本帧压缩数）-------------------------

        /**
         * 核对每个机库的成员数：见过满员之后的成员增量记为补充并扣池（仅玩家座舰）；
         * 玩家座舰的机库缺员且该型号池有余时压缩当前补充计时。
         *
         * @return 本帧压缩计时的机库数
         */
        private int updateBays(boolean isPlayerShip) {
            int compressed = 0;
            for (Map.Entry<FighterLaunchBayAPI, BayState> e : bays.entrySet()) {
                FighterLaunchBayAPI bay = e.getKey();
                BayState st = e.getValue();
                // A value of -1 here, or a max of 0, means unreadable; the bay is skipped without
                // changing its state this frame.
                int members = membersOf(st.wing); // -1 = 读不到
                int max = numFighters(st.spec);
                if (members < 0 || max <= 0) continue;
                // Growth before the bay first reaches max is the initial launch, not replacement,
                // so it is not charged.
                if (!st.seenFull) {
                    // 首次满员之前的增量不记账
                    if (members >= max) st.seenFull = true;
                } else if (members > st.lastMembers) {
                    // For example, with max 4, lastMembers 2 and 4 members now, 2 are charged. A
                    // drop from 4 to 3 charges nothing but lowers lastMembers, so the later
                    // regrowth is counted. Ships other than the player's never charge.
                    if (isPlayerShip) spend(st.key, members - st.lastMembers);
                }
                // Updated on every readable frame, including drops and frames on ships other than
                // the player's.
                st.lastMembers = members;
                // Compression needs all four conditions; once the type's pool reaches 0, its bays
                // fall back to normal replacement timing.
                if (isPlayerShip && st.seenFull && members < max && poolOf(st.key) > 0) {
                    try {
                        // If this call throws, the bay is not counted, so it cannot trigger the
                        // rate suppression this frame.
                        bay.makeCurrentIntervalFast();
                        compressed++;
                    } catch (Throwable t) {
                        LOG.warn("[star_dock_hullmods] 后备机库：压补充计时失败（下一帧重试）", t);
                    }
                }
            }
            return compressed;
        }

        /** 从池中扣除补充架数（不超过剩余）并记日志。 */
        private void spend(String key, int delta) {
            Integer remain = remaining.get(key);
            // A missing key, an exhausted pool or a non-positive delta changes nothing.
            if (remain == null || remain.intValue() <= 0 || delta <= 0) return;
            // For example, with 3 remaining and a delta of 5, 3 are charged, next is 0 and the
            // exhausted message is logged.
            int amt = Math.min(remain.intValue(), delta);
            int next = remain.intValue() - amt;
            remaining.put(key, Integer.valueOf(next));
            String name = displayNames.get(key);
            if (next == 0) {
                LOG.info(tagOf(ship) + " 补充 " + amt + " 架（" + name + "），池已用尽");
            } else {
                LOG.info(tagOf(ship) + " 补充 " + amt + " 架（" + name + "），池余 " + next);
            }
        }

        // ---- 复原率停压（动 replacement_rate_decrease_mult）-------------------------

        /**
         * 在 replacement_rate_decrease_mult 上乘 0，或撤掉该修改；
         * 只有成功改值后才记下新状态。
         */
        private void setRateSuppressed(boolean wanted) {
            // Changes the stat only on transitions, so modifyMult and unmodifyMult do not run
            // every frame.
            if (wanted == rateSuppressed) return;
            MutableShipStatsAPI stats = ship.getMutableStats();
            // If the stat cannot be reached, the method returns without recording the new state,
            // so the next call tries again.
            if (stats == null || stats.getDynamic() == null) return;
            MutableStat stat = stats.getDynamic().getStat("replacement_rate_decrease_mult");
            if (stat == null) return;
            if (wanted) {
                // A zero multiplier under this class's own key cancels the decrease, and
                // unmodifyMult removes only this modifier.
                stat.modifyMult(RATE_MULT_KEY, 0f);
            } else {
                stat.unmodifyMult(RATE_MULT_KEY);
            }
            rateSuppressed = wanted;
        }

        // ---- 顶部显示 -----------------------------------------------------

        /** 为每个型号在玩家座舰状态栏显示剩余补充数。 */
        private void updateStatus(CombatEngineAPI engine) {
            // Before pools are built, or with no pools, nothing is shown.
            if (remaining.isEmpty()) return;
            String icon = statusIcon();
            for (Map.Entry<String, Integer> e : remaining.entrySet()) {
                String key = e.getKey();
                String name = displayNames.get(key);
                if (name == null) name = key;
                // One status line per wing type in pool insertion order; the value is the
                // remaining count and can show 0. The key object comes from statusKeyOf, so each
                // frame passes the same object for the same type.
                engine.maintainStatusForPlayerShip(statusKeyOf(key), icon,
                        "后备机库 · " + name, String.valueOf(e.getValue()), false);
            }
        }

        private String statusIcon() {
            // The result is cached after the first call, fallback included, so the settings lookup
            // happens at most once per listener.
            if (statusIcon != null) return statusIcon;
            String icon = null;
            try {
                icon = Global.getSettings().getSpriteName("ui", STATUS_ICON_UI_ID);
            } catch (Throwable ignored) { }
            // 取不到时回退到默认图标
            if (icon == null || icon.isEmpty()) icon = STATUS_ICON_FALLBACK;
            statusIcon = icon;
            return icon;
        }

        private Object statusKeyOf(String key) {
            Object statusKey = statusKeys.get(key);
            if (statusKey == null) {
                // A new Object gives each wing type its own identity-distinct status key.
                statusKey = new Object();
                statusKeys.put(key, statusKey);
            }
            return statusKey;
        }

        private int poolOf(String key) {
            Integer v = remaining.get(key);
            // An unknown key reads as an empty pool, which blocks compression for that bay.
            return v == null ? 0 : v.intValue();
        }

        private String describePools() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Integer> e : remaining.entrySet()) {
                // Entries are written as name=count and joined with a full-width comma, in pool
                // order.
                if (sb.length() > 0) sb.append('，');
                String name = displayNames.get(e.getKey());
                sb.append(name == null ? e.getKey() : name).append('=').append(e.getValue());
            }
            return sb.toString();
        }

        // ---- 读取防线（吞 Throwable 返安全值）---------------------------------

        private static int membersOf(FighterWingAPI wing) {
            try {
                List<ShipAPI> m = wing.getWingMembers();
                // A null member list is reported as unreadable, like an exception.
                return m == null ? -1 : m.size(); // -1 = 读不到
            } catch (Throwable t) {
                return -1;
            }
        }

        private static int numFighters(FighterWingSpecAPI spec) {
            try {
                return spec.getNumFighters();
            } catch (Throwable t) {
                return 0; // 0 = 读不到，调用方跳过
            }
        }

        // ---- 取名 --------------------------------------------------------

        /** 显示名：wing 名 > spec id > 型号键。 */
        private static String displayNameOf(FighterWingSpecAPI spec, String key) {
            try {
                String name = spec.getWingName();
                // Blank names fall through to the spec id, then to the pool key.
                if (name != null && !name.trim().isEmpty()) return name;
                String id = spec.getId();
                return id == null || id.trim().isEmpty() ? key : id;
            } catch (Throwable t) {
                return key;
            }
        }
    }

    /** 单个机库的成员追踪状态。 */
    private static final class BayState {
        final String key;
        final FighterWingSpecAPI spec;
        final FighterWingAPI wing;
        int lastMembers;
        /** 该库是否已见过满员；见过之后的成员增量才记为补充。 */
        boolean seenFull;

        BayState(String key, FighterWingSpecAPI spec, FighterWingAPI wing) {
            this.key = key;
            this.spec = spec;
            this.wing = wing;
            // Starts from the count at build time; if it is unreadable, it starts at -1 and
            // seenFull stays false until a readable full count is seen.
            this.lastMembers = ReserveHangarListener.membersOf(wing);
            // 建池时已满员则立即开始记账
            this.seenFull = this.lastMembers >= ReserveHangarListener.numFighters(spec);
        }
    }

    // ---- 日志前缀 -------------------------------------------------------

    /** 日志前缀：舰名/舰体 id#实例哈希；读取失败时返回占位前缀。 */
    private static String tagOf(ShipAPI ship) {
        try {
            // The identity hash tells apart ships that share a name and hull id.
            return "后备机库[" + ship.getName() + "/" + ShipReaders.hullIdOf(ship)
                    + "#" + System.identityHashCode(ship) + "]";
        } catch (Throwable t) {
            return "后备机库[?]";
        }
    }
}
